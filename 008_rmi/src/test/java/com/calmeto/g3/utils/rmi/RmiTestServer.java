package com.calmeto.g3.utils.rmi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Embedded Tomcat on 127.0.0.1 (free port). Each context path holds the Spring root context
 * rmi/server-context.xml and two DispatcherServlets, /hessian/* and /httpinvoke/*, whose contexts
 * hold the package exporters.
 */
public class RmiTestServer {

	private final Tomcat tomcat = new Tomcat();

	private final Connector connector = new Connector();

	public RmiTestServer(String... contextPaths) throws Exception {
		File base = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "rmi-tomcat").toFile();
		tomcat.setBaseDir(base.getPath());
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		for (String path : contextPaths) {
			Context ctx = tomcat.addContext(path, base.getPath());
			ctx.addParameter("contextConfigLocation", "classpath:rmi/server-context.xml");
			ctx.addApplicationListener(ContextLoaderListener.class.getName());
			for (String name : new String[] { "hessian", "httpinvoke" }) {
				Wrapper wrapper = Tomcat.addServlet(ctx, name, new DispatcherServlet());
				wrapper.addInitParameter("contextConfigLocation", "classpath:rmi/" + name + "-servlet.xml");
				wrapper.setLoadOnStartup(1);
				ctx.addServletMappingDecoded("/" + name + "/*", name);
			}
		}
		tomcat.start();
	}

	/** The base URL that config_remoteservice gives for a context path, e.g. http://127.0.0.1:port/a/ */
	public String baseUrl(String contextPath) {
		return "http://127.0.0.1:" + connector.getLocalPort() + contextPath + "/";
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** Writes a class path resource (e.g. devcfg/configmock.properties) before the code under test reads it. */
	public static void writeResource(String name, String text) throws Exception {
		File file = new File(new File(RmiTestServer.class.getResource("/").toURI()), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
