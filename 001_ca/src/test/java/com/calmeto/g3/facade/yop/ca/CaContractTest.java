/*
 * Checks the CA facade contract through its public types only: the code enums, the two key
 * wrappers and the exception hierarchy. Each test builds its values directly, with no service or
 * settings, so the three tests do not depend on one another or on their order.
 */
package com.calmeto.g3.facade.yop.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.facade.yop.ca.dto.CertKeyPair;
import com.calmeto.g3.facade.yop.ca.dto.CertSecretKey;
import com.calmeto.g3.facade.yop.ca.enums.CertKeyStatusEnum;
import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;
import com.calmeto.g3.facade.yop.ca.enums.CertTypeEnum;
import com.calmeto.g3.facade.yop.ca.exceptions.KeyNotFoundException;
import com.calmeto.g3.facade.yop.ca.exceptions.PublicKeyNotFoundException;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

/**
 * The codes, the key types and the exceptions of the CA facade contract.
 */
public class CaContractTest {

    @Test
    public void enumsParseTheirCodes() {
        // Lookup is case-sensitive: "DEFER" resolves and "defer" gives null.
        assertSame(CertOpEnum.DEFER, CertOpEnum.parse("DEFER"));
        assertNull(CertOpEnum.parse("defer"));
        // The map sizes fix the number of codes, so adding or removing a constant makes this test
        // fail until the count is updated.
        assertEquals(5, CertOpEnum.getValueMap().size());
        assertSame(CertKeyStatusEnum.REVOKED, CertKeyStatusEnum.parse("REVOKED"));
        assertEquals(3, CertKeyStatusEnum.getValueMap().size());
        assertSame(CertTypeEnum.RSA, CertTypeEnum.parse("RSA"));
        // A null code gives null rather than throwing, because it is looked up in a HashMap that
        // holds no null key.
        assertNull(CertTypeEnum.parse(null));
    }

    @Test
    public void keyTypesOverRealKeys() throws Exception {
        // The JDK's RSA generator supplies real keys, so the wrapper is tested over actual
        // PublicKey and PrivateKey objects.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        CertKeyPair keyPair = new CertKeyPair("RSA", pair.getPublic(), pair.getPrivate());
        assertFalse(keyPair.isSymmetric());
        assertEquals("RSA", keyPair.getAlgorithm());
        // The expected format is X.509, the encoding format of the JDK's RSA public key.
        assertEquals("X.509", keyPair.getFormat());
        // assertSame shows the private key is returned by reference, not as a copy.
        assertSame(pair.getPrivate(), keyPair.getPrivateKey());

        CertSecretKey secretKey = new CertSecretKey("AES", "c2VjcmV0");
        assertTrue(secretKey.isSymmetric());
        assertEquals("base64", secretKey.getFormat());
    }

    @Test
    public void exceptionsAreYeepayRuntimeExceptions() {
        // Catching the base KeyNotFoundException proves PublicKeyNotFoundException is a subtype of
        // it.
        try {
            throw new PublicKeyNotFoundException("no public key for app-1");
        } catch (KeyNotFoundException e) {
            assertTrue(e instanceof YeepayRuntimeException);
            assertEquals("no public key for app-1", e.getMessage());
            // The real class name is expected to be the thrown subclass, not the caught base type.
            assertEquals(PublicKeyNotFoundException.class.getName(), e.getRealClassName());
        }
    }
}
