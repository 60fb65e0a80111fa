package com.calmeto.g3.utils.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for configured values (e.g. database passwords): the cipher text is stored in Base64. The
 * AES key is the SHA-256 digest of the key text; the mode is AES/ECB/PKCS5Padding and the plain
 * text is UTF-8.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Null in, null out. Text that is not valid Base64 or not encrypted with this key throws
     * IllegalArgumentException.
     */
    public static String decryptFromBase64(String base64, String key) {
        if (base64 == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("decrypt fail : " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
