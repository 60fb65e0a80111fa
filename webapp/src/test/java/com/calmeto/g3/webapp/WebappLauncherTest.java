/*
 * Launches the backend webapp on a free port against an in-process ZooKeeper and checks, in turn:
 * the root page, the Port attribute in JMX, a .do page with its token field, a config value and
 * the health endpoint. Tomcat and ZooKeeper are shut down in finally, even when an assertion
 * fails.
 */
package com.calmeto.g3.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

import org.apache.catalina.startup.Tomcat;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

import com.calmeto.g3.utils.config.ConfigurationUtils;
import com.calmeto.g3.utils.management.client.LocalJmxClient;

public class WebappLauncherTest {

	@Test
	public void startsTheWebappAndRegistersTheJmxModels() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port. The socket is closed again so Tomcat can
		// take that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		TestingServer zookeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
				Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
		// Set before the webapp starts, pointing its registry address at this test ZooKeeper's
		// port.
		System.setProperty("dubbo.registry.address", "zookeeperx://127.0.0.1:" + zookeeper.getPort());
		Tomcat tomcat = WebappLauncher.start(port, "src/main/webapp");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backend/").openConnection();
			assertEquals(200, connection.getResponseCode());
			Object jmxPort = new LocalJmxClient().getAttribute(
					"com.calmeto.3g.management:type=YeepayAttribute,name=ApplicationStatusModel", "Port");
			// The JMX model must report the port the launcher actually used.
			assertEquals(String.valueOf(port), jmxPort);

			connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backend/demo/hello.do?name=Ann").openConnection();
			assertEquals(200, connection.getResponseCode());
			String body = new String(connection.getInputStream().readAllBytes(), "UTF-8");
			// The page must greet with the name and carry the emvc token field.
			assertTrue(body, body.contains("hello Ann") && body.contains("name=\"_emvc_http_token\""));
			assertEquals("backend", ConfigurationUtils.getConfigParamGroup("config_type_sys").getConfig("appName").getValue());

			connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backend/soa/health/status?type=springx").openConnection();
			assertEquals(200, connection.getResponseCode());
		} finally {
			// Tomcat is stopped and destroyed before ZooKeeper closes.
			tomcat.stop();
			tomcat.destroy();
			zookeeper.close();
		}
	}
}
