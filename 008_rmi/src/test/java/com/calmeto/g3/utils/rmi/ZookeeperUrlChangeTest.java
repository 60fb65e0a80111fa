/*
 * Serves the demo service under two context paths and stores the package's URL in an in-process
 * ZooKeeper. It then checks that rewriting the URL there redirects newly obtained proxies of both
 * protocols. The URL is written to ZooKeeper before RemoteServiceFactory.init so that the first
 * lookups go to /a.
 */
package com.calmeto.g3.utils.rmi;

import static org.junit.Assert.assertEquals;

import com.calmeto.g3.utils.config.aspect.ConfigHandler;
import com.calmeto.g3.utils.config.entity.Config;
import com.calmeto.g3.utils.config.zookeeper.ZkUtils;
import com.calmeto.g3.utils.rmi.demo.DemoService;

import java.util.Collections;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Service URLs from the ZooKeeper config repository (DEFAULT mode, runtimecfg/configZookeeper.properties):
 * a service URL changed in ZooKeeper reaches the next proxy of both protocols.
 */
public class ZookeeperUrlChangeTest {

	private static final String PACKAGE = "com.calmeto.g3.utils.rmi.demo";

	private static RmiTestServer server;

	private static TestingServer zookeeper;

	@BeforeClass
	public static void start() throws Exception {
		server = new RmiTestServer("/a", "/b");
		// Uses the fixed client port 21820 instead of -1, so the address is known before the
		// server starts.
		zookeeper = new TestingServer(new InstanceSpec(null, 21820, -1, -1, true, -1, -1, -1,
				Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
		ZkUtils.setData(ZkUtils.makeConfigPath("default", "config_remoteservice", PACKAGE), urlConfig("/a"));
		RemoteServiceFactory.init();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		zookeeper.close();
	}

	private static Config urlConfig(String contextPath) {
		Config config = new Config();
		config.setNamespace("default");
		config.setType("config_remoteservice");
		config.setConfigKey(PACKAGE);
		config.setValue(server.baseUrl(contextPath));
		return config;
	}

	private static String where(RemotingProtocol protocol) {
		String answer = RemoteServiceFactory.getService(protocol, DemoService.class).hello("x");
		// Keeps only name@requestURI and drops the thread uid after '#'; getService is called
		// again on every check.
		return answer.substring(0, answer.indexOf('#'));
	}

	@Test
	public void urlChangedInZookeeperReachesNextProxy() throws Exception {
		assertEquals("x@/a/hessian/DemoService", where(RemotingProtocol.HESSIAN));
		assertEquals("x@/a/httpinvoke/DemoService", where(RemotingProtocol.HTTPINVOKER));

		// what a configuration admin does: write the znode, then announce the change on the root node
		Config config = urlConfig("/b");
		ZkUtils.setData(ZkUtils.makeConfigPath("default", "config_remoteservice", PACKAGE), config);
		ConfigHandler handler = new ConfigHandler();
		handler.setConfig(config);
		handler.setOperationType(ZkUtils.Watcher.EventType.UPDATE);
		// The second setData publishes the change announcement only after the znode already holds
		// /b.
		ZkUtils.setData(handler);

		// Polls every 100 ms for up to 15 s because the change arrives asynchronously. The asserts
		// after the loop then show which protocol did not switch.
		long end = System.currentTimeMillis() + 15000;
		while (!(where(RemotingProtocol.HESSIAN).startsWith("x@/b/") && where(RemotingProtocol.HTTPINVOKER).startsWith("x@/b/"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("x@/b/hessian/DemoService", where(RemotingProtocol.HESSIAN));
		assertEquals("x@/b/httpinvoke/DemoService", where(RemotingProtocol.HTTPINVOKER));
	}
}
