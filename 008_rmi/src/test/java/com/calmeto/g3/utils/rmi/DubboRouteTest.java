/*
 * Starts an in-process ZooKeeper and an embedded Tomcat running a soa web application. It then
 * checks that RemoteServiceFactory answers through the Dubbo reference and not through a Hessian
 * wrapper proxy. The class setup order matters: the registry address, the recover entry and the
 * mock config are all in place before Tomcat starts the application. RemoteServiceFactory.init
 * runs only after the provider is up.
 */
package com.calmeto.g3.utils.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.registry.RegistryService;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;
import com.calmeto.g3.utils.common.tomcat.ThreadContextValve;
import com.calmeto.g3.utils.rmi.client.hessian.HessianProxyWrapperProxy;
import com.calmeto.g3.utils.rmi.demo.DemoService;
import com.calmeto.g3.utils.soa.config.model.Config;
import com.calmeto.g3.utils.soa.context.ContextLoaderListener;
import com.calmeto.g3.utils.soa.remoting.http.servlet.DispatcherServlet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextListener;

/**
 * With the Dubbo route on (no RMI_DUBBO_ROUTE entry), RemoteServiceFactory answers through a
 * ReferenceBean over "hessianx" to a provider exported by a soa web application (embedded Tomcat,
 * ZooKeeper registry).
 */
public class DubboRouteTest {

	private static TestingServer zookeeper;

	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		// Dubbo registers providers under the machine's first non-loopback address; keep them on 127.0.0.1
		Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
		localAddress.setAccessible(true);
		// The field is static, hence the null target; this overwrites the address Dubbo has
		// cached.
		localAddress.set(null, InetAddress.getByName("127.0.0.1"));
		// Ports of -1 let the test server choose free ports, and clientPortAddress binds the
		// client port to loopback only. The closing true starts the server at once.
		zookeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
				Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
		// The URL's protocol, zookeeperx, names the RegistryFactory extension, used both here and
		// by the application. The port is known only once the server is running.
		System.setProperty("dubbo.registry.address", "zookeeperx://127.0.0.1:" + zookeeper.getPort());
		// the soa recover trigger posts to this machine, not to the code's default host
		URL registryUrl = URL.valueOf(System.getProperty("dubbo.registry.address") + "/" + RegistryService.class.getName());
		// The port is free at this moment, but nothing listens on it.
		Config recoverUrl = new Config("commoncfg", "soa.service.recover.url", "soa.service.recover.url", "http://127.0.0.1:" + freePort() + "/enable");
		recoverUrl.setEnabled(true);
		// The recover entry is published in the registry before the application starts.
		ExtensionLoader.getExtensionLoader(RegistryFactory.class).getExtension(registryUrl.getProtocol()).getRegistry(registryUrl)
				.register(recoverUrl.toURL());

		// This resource is written before mockconfig is set and before the application reads its
		// configuration.
		RmiTestServer.writeResource("devcfg/configmock.properties", "$config_type_sys\n");
		System.setProperty("mockconfig", "true");

		File base = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "rmi-dubbo-tomcat").toFile();
		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		tomcat.setPort(freePort());
		// Binds the connector to the loopback address only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("/app", base.getPath());
		context.addParameter("contextConfigLocation", "classpath:rmi/dubbo-app.xml");
		context.addApplicationListener(ContextLoaderListener.class.getName());
		context.addApplicationListener(RequestContextListener.class.getName());
		Tomcat.addServlet(context, "soa", new DispatcherServlet());
		context.addServletMappingDecoded("/soa/*", "soa");
		// A valve in the context pipeline runs on every request before the servlet.
		context.getPipeline().addValve(new ThreadContextValve());
		tomcat.start();

		// This runs after tomcat.start, so the provider is already registered when the factory
		// starts.
		RemoteServiceFactory.init();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		// Releases Dubbo's registries and protocols before the ZooKeeper they use is closed.
		ProtocolConfig.destroyAll();
		zookeeper.close();
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the operating system choose a free port; the socket is closed as
		// soon as its number is read.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void callGoesThroughDubboReferenceOverHessianx() {
		// The server echoes the uid, which shows the context travelling with the call.
		ThreadContextUtils.initContext("app", "uid-5", ThreadContextType.TASK);
		try {
			DemoService service = RemoteServiceFactory.getService(DemoService.class);
			// RemoteServiceFactory must not return a JDK proxy whose handler is a
			// HessianProxyWrapperProxy.
			assertFalse(Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof HessianProxyWrapperProxy);
			// Trace: the server's hello("x") returns "x@" + request URI + "#" + uid. The URI is
			// /app (context) + /soa (servlet) + /hessian/ + the full interface name, and the uid
			// is uid-5, set above.
			assertEquals("x@/app/soa/hessian/" + DemoService.class.getName() + "#uid-5", service.hello("x"));
		} finally {
			ThreadContextUtils.clearContext();
		}
	}
}
