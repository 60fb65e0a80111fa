/*
 * Starts a test ZooKeeper and writes timeout 30, typed int, into config_type_sys before
 * ConfigurationUtils starts. It then checks the loaded value, a listener call after a published
 * change to 60, and that destroying the components leaves the utilities uninitialized.
 */
package com.calmeto.g3.utils.config;

import static com.calmeto.g3.utils.config.ZkTestSupport.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.common.InitializeUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository of the DEFAULT mode: configserver/config-service.spring.xml's "defaultConfigRepository" over ZooKeeper.
 */
public class ConfigurationUtilsTest {

	private static TestingServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		server = ZkTestSupport.startServer();
		// Written before initialization so the repository finds it when it loads; a null valueType
		// means a single value, and int turns it into an Integer.
		ZkTestSupport.write(config("default", "config_type_sys", "timeout", null, "int", "30"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void defaultModeServesZookeeperConfigAndNotifiesListeners() throws Exception {
		// the application starts ConfigurationUtils.init() as a component (META-INF/components.properties)
		InitializeUtils.initComponents();
		assertTrue(ConfigurationUtils.initialized());
		ConfigParamGroup group = ConfigurationUtils.getConfigParamGroup("config_type_sys");
		// Compared as the Integer 30, so the stored text was converted by its valueDataType.
		assertEquals(30, group.getConfig("timeout").getValue());

		final AtomicReference<Object> notified = new AtomicReference<Object>();
		ConfigurationUtils.addListener(new ConfigNotifyListener() {
			public void notifyConfig(Map<String, Map<String, Object>> updatedConfigs) {
				notified.set(updatedConfigs.get("config_type_sys").get("timeout"));
			}
		});
		// publish writes the config node and then a ConfigHandler on the root node, the change
		// announcement the repository listens for.
		ZkTestSupport.publish(config("default", "config_type_sys", "timeout", null, "int", "60"));

		// The notification arrives on another thread, so the test polls for up to 15 seconds.
		ZkTestSupport.await(() -> Integer.valueOf(60).equals(notified.get()));
		// The same group object, fetched before the change, now reports the new value.
		assertEquals(60, group.getConfig("timeout").getValue());

		InitializeUtils.destoryComponents();
		assertFalse(ConfigurationUtils.initialized());
	}
}
