/*
 * Helpers shared by the ZooKeeper tests. startServer takes its port from the zkServers entry, so
 * the config client and the test server meet on the same address. config builds a Config bean,
 * write stores it at its node path, publish also posts a ConfigHandler on the root node, and await
 * polls a condition until it holds. startServer has to run before any write, since the writes go
 * to that server.
 */
package com.calmeto.g3.utils.config;

import com.calmeto.g3.utils.config.aspect.ConfigHandler;
import com.calmeto.g3.utils.config.entity.Config;
import com.calmeto.g3.utils.config.zookeeper.ZkUtils;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;

/**
 * Test ZooKeeper on 127.0.0.1 at the port of runtimecfg/configZookeeper.properties, and the config
 * writes a configuration admin makes: a config znode, then a ConfigHandler on the root node.
 */
class ZkTestSupport {

	static TestingServer startServer() throws Exception {
		Properties props = new Properties();
		props.load(ZkTestSupport.class.getClassLoader().getResourceAsStream("runtimecfg/configZookeeper.properties"));
		int port = Integer.parseInt(props.getProperty("zkServers").split(":")[1]);
		InstanceSpec spec = new InstanceSpec(null, port, -1, -1, true, -1, -1, -1,
				Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1");
		// The second argument starts the server straight away.
		return new TestingServer(spec, true);
	}

	static Config config(String namespace, String type, String key, String valueType, String valueDataType, String value) {
		Config config = new Config();
		config.setNamespace(namespace);
		config.setType(type);
		config.setConfigKey(key);
		config.setValueType(valueType);
		config.setValueDataType(valueDataType);
		config.setValue(value);
		return config;
	}

	static void write(Config config) throws Exception {
		ZkUtils.setData(ZkUtils.makeConfigPath(config.getNamespace(), config.getType(), config.getConfigKey()), config);
	}

	/** writes the config and announces the change on the root node */
	static void publish(Config config) throws Exception {
		write(config);
		ConfigHandler handler = new ConfigHandler();
		handler.setConfig(config);
		handler.setOperationType(ZkUtils.Watcher.EventType.UPDATE);
		ZkUtils.setData(handler);
	}

	/**
	 * Checks the condition every 50 ms and throws an AssertionError once 15 seconds have passed.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
