/*
 * Builds, starts and returns an embedded Tomcat serving one webapp directory. main then blocks in
 * await() until the server shuts down.
 */
package com.calmeto.g3.webapp;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * 以内嵌Tomcat启动web应用: 监听127.0.0.1, 端口取自系统属性http.port(默认8080), 上下文路径/backend
 */
public class WebappLauncher {

	public static final String CONTEXT_PATH = "/backend";

	public static Tomcat start(int port, String webappDir) throws Exception {
		File docBase = new File(webappDir).getAbsoluteFile();
		Tomcat tomcat = new Tomcat();
		// The base directory lives under java.io.tmpdir and carries the port in its name, so
		// launchers on different ports keep separate work directories.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "backend-tomcat." + port).getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.getEngine().setName("Catalina");
		Context context = tomcat.addWebapp(CONTEXT_PATH, docBase.getPath());
		((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
		// The context.xml under the docBase's META-INF is named explicitly as the context's config
		// file.
		context.setConfigFile(new File(docBase, "META-INF/context.xml").toURI().toURL());
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.getInteger("http.port", 8080), System.getProperty("webapp.dir", "src/main/webapp"));
		tomcat.getServer().await();
	}
}
