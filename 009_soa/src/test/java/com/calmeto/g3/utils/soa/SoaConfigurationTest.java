/*
 * Publishes config entries to the ZooKeeper registry as the config centre would, then reads them
 * back through SoaConfigurationUtils once the running application has them. Registry changes
 * arrive asynchronously, so every read of a new value is polled with await first. The last test
 * checks MapConverter on its own, without the registry.
 */
package com.calmeto.g3.utils.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.calmeto.g3.utils.soa.config.SoaConfigChangeListener;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;
import com.calmeto.g3.utils.soa.config.model.Config;
import com.calmeto.g3.utils.soa.config.model.ConfigDataTypeEnum;
import com.calmeto.g3.utils.soa.config.model.MapConverter;
import com.calmeto.g3.utils.soa.config.model.Structure;
import com.calmeto.g3.utils.soa.support.SoaTestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configuration entries written to the registry reach SoaConfigurationUtils typed, and changes
 * reach listeners.
 */
public class SoaConfigurationTest {

    @BeforeClass
    public static void start() throws Exception {
        // The commoncfg entries are written before startApp so they exist when the application
        // starts.
        SoaTestApp.startRegistry();
        SoaTestApp.publish("commoncfg", "demo.timeout", 10);
        SoaTestApp.publish("commoncfg", "demo.shared", true);
        SoaTestApp.startApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        SoaTestApp.stop();
    }

    @Test
    public void registryConfigReachesGetConfigTypedAndListeners() throws Exception {
        // the application's own entry wins over commoncfg
        URL first = SoaTestApp.publish(SoaTestApp.APP, "demo.timeout", 30);
        // Asking for Integer.class converts the value. Without a type it reads back as a Long, as
        // the later check of 45 shows.
        assertTrue(SoaTestApp.await(10, () -> Integer.valueOf(30).equals(SoaConfigurationUtils.getConfig("demo.timeout", Integer.class))));
        assertEquals(Boolean.TRUE, SoaConfigurationUtils.getConfig("demo.shared", Boolean.class, false));
        assertEquals("none", SoaConfigurationUtils.getConfig("demo.missing", String.class, "none"));

        final List<Object> seen = new ArrayList<Object>();
        SoaConfigurationUtils.addAppCfgListener("demo.timeout", new SoaConfigChangeListener() {
            public void notify(Object newValue) {
                seen.add(newValue);
            }
        });
        // The new entry is published before the old URL is removed, so the key never lacks an
        // application value. The wait then needs both the listener call and getConfig to show 45
        // as a Long.
        SoaTestApp.publish(SoaTestApp.APP, "demo.timeout", 45);
        SoaTestApp.registry().unregister(first);
        assertTrue(SoaTestApp.await(10, () -> seen.contains(45L) && Long.valueOf(45).equals(SoaConfigurationUtils.getConfig("demo.timeout"))));

        // list and structure values survive the registry round trip
        SoaTestApp.publish(SoaTestApp.APP, "demo.hosts", Arrays.asList("a&b", "c=d"));
        List<Structure> structure = Arrays.asList(new Structure("size", 3L, ConfigDataTypeEnum.INTEGER),
                new Structure("name", "x=y&z", ConfigDataTypeEnum.STRING));
        // Registered directly rather than through publish, so the Structure list reaches Config as
        // it is. Because setEnabled is not called, enabled is added by hand.
        SoaTestApp.registry().register(new Config(SoaTestApp.APP, "demo.struct", "demo.struct", structure).toURL()
                .addParameter("enabled", "true"));
        // Waits on the entry registered last, then checks both entries.
        assertTrue(SoaTestApp.await(10, () -> SoaConfigurationUtils.getConfig("demo.struct") != null));
        assertEquals(Arrays.asList("a&b", "c=d"), SoaConfigurationUtils.getConfig("demo.hosts"));
        List<?> parsed = (List<?>) SoaConfigurationUtils.getConfig("demo.struct");
        assertEquals(3L, ((Structure) parsed.get(0)).getValue());
        assertEquals("x=y&z", ((Structure) parsed.get(1)).getValue());
    }

    /** Text values come back as the Boolean or Long asked for. */
    @Test
    public void textConfigsConvertToTheRequestedType() throws Exception {
        SoaTestApp.publish(SoaTestApp.APP, "demo.flag", "true");
        SoaTestApp.publish(SoaTestApp.APP, "demo.count", "12");
        // Waits on demo.count, the later of the two entries.
        assertTrue(SoaTestApp.await(10, () -> SoaConfigurationUtils.getConfig("demo.count") != null));
        assertEquals(Boolean.TRUE, SoaConfigurationUtils.getConfig("demo.flag", Boolean.class, false));
        assertEquals(Long.valueOf(12), SoaConfigurationUtils.getConfig("demo.count", Long.class));
    }

    /** A map with an empty value, or no entry at all, reads back as built. */
    @Test
    public void mapConverterReadsBackWhatItBuilt() {
        MapConverter converter = new MapConverter();
        Map<String, Object> map = Collections.<String, Object>singletonMap("a", "");
        // Round trips a map whose only value is the empty string, then an empty map; each must
        // parse back equal to what was built.
        assertEquals(map, converter.parse(converter.build(map, ConfigDataTypeEnum.STRING), ConfigDataTypeEnum.STRING));
        assertEquals(Collections.emptyMap(), converter.parse(converter.build(Collections.emptyMap(), ConfigDataTypeEnum.STRING), ConfigDataTypeEnum.STRING));
    }
}
