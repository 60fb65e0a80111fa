/*
 * Registers an annotated sample object with the platform MBean server through Registry and checks
 * the server's metadata. Only the annotated getters and the annotated method may be exposed, and
 * parameter names come from @Param. The test then invokes the operation and reads attributes
 * through the server, so the values it checks come from the live Sample instance. A second Sample
 * under the same name must fail without the replace flag and take over the name with
 * register(true).
 */
package com.calmeto.g3.utils.management.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;
import com.calmeto.g3.utils.management.core.annotation.ManagedOperation;
import com.calmeto.g3.utils.management.core.annotation.Param;

public class RegistryTest {

    private static final String NAME = "com.calmeto.3g.test:type=Test,name=RegistryTest";

    @ManagedBean(name = NAME)
    public static class Sample {
        /**
         * Backs the Size attribute: put adds or overwrites one entry per key, so Size counts
         * distinct keys.
         */
        private final Map<String, String> values = new HashMap<String, String>();
        private final boolean open;

        public Sample(boolean open) {
            this.open = open;
        }

        @ManagedAttribute
        public int getSize() {
            return values.size();
        }

        @ManagedAttribute
        public boolean isOpen() {
            return open;
        }

        /**
         * Not annotated, so it must stay hidden; the count of two attributes below checks that.
         */
        public String getHidden() {
            return "hidden";
        }

        @ManagedOperation
        public String put(@Param("key") String key, @Param("times") int times) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < times; i++)
                sb.append(key);
            values.put(key, sb.toString());
            return sb.toString();
        }
    }

    @Test
    public void registersAnnotatedMembersAndReplacesOnDemand() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(NAME);
        new Registry(new Sample(true)).register(true);

        MBeanInfo info = server.getMBeanInfo(name);
        Map<String, MBeanAttributeInfo> attrs = new HashMap<String, MBeanAttributeInfo>();
        for (MBeanAttributeInfo attr : info.getAttributes())
            attrs.put(attr.getName(), attr);
        // Only Size and Open are exposed; the plain getter getHidden is left out.
        assertEquals(2, attrs.size());
        assertTrue(attrs.containsKey("Size"));
        // The getter is isOpen, so the attribute is named Open and marked as an is-getter.
        assertTrue(attrs.get("Open").isIs());
        // Read-only, because Sample has no setter.
        assertFalse(attrs.get("Size").isWritable());
        assertEquals(1, info.getOperations().length);
        MBeanOperationInfo oper = info.getOperations()[0];
        assertEquals("put", oper.getName());
        assertEquals("key", oper.getSignature()[0].getName());
        assertEquals("times", oper.getSignature()[1].getName());
        // The primitive parameter is reported as "int", the same signature string that invoke is
        // given below.
        assertEquals("int", oper.getSignature()[1].getType());

        // "ab" twice gives "abab" and stores one entry, which is why Size reads 1 next.
        assertEquals("abab", server.invoke(name, "put", new Object[] { "ab", 2 },
                new String[] { "java.lang.String", "int" }));
        assertEquals(1, server.getAttribute(name, "Size"));
        assertEquals(Boolean.TRUE, server.getAttribute(name, "Open"));

        // The first Sample still holds the name, so registering without the replace flag must
        // throw.
        try {
            new Registry(new Sample(false)).register();
            fail("name already taken");
        } catch (InstanceAlreadyExistsException expected) {
        }
        // The new instance has open false and an empty map, so Open and Size now read FALSE and 0,
        // which proves the bean was replaced.
        new Registry(new Sample(false)).register(true);
        assertEquals(Boolean.FALSE, server.getAttribute(name, "Open"));
        assertEquals(0, server.getAttribute(name, "Size"));
    }
}
