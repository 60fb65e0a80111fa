package com.calmeto.g3.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.calmeto.g3.utils.config.ConfigurationUtils;
import com.calmeto.g3.utils.management.client.LocalJmxClient;

public class WebappLauncherTest {

	@Test
	public void startsTheWebappAndRegistersTheJmxModels() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Tomcat tomcat = WebappLauncher.start(port, "src/main/webapp");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backend/").openConnection();
			assertEquals(200, connection.getResponseCode());
			Object jmxPort = new LocalJmxClient().getAttribute(
					"com.calmeto.3g.management:type=YeepayAttribute,name=ApplicationStatusModel", "Port");
			assertEquals(String.valueOf(port), jmxPort);

			connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backend/demo/hello.do?name=Ann").openConnection();
			assertEquals(200, connection.getResponseCode());
			String body = new String(connection.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(body, body.contains("hello Ann") && body.contains("name=\"_emvc_http_token\""));
			assertEquals("backend", ConfigurationUtils.getConfigParamGroup("config_type_sys").getConfig("appName").getValue());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
