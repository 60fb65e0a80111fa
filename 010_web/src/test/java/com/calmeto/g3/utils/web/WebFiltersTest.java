/*
 * Starts one embedded Tomcat with the /app web application from /filters and a second /valve
 * context, built in code, whose pipeline carries ThreadContextValve in front of a ProbeServlet.
 * The tests then drive both over HTTP and compare the echoed "q=...;b=...;tc=..." bodies. The
 * connector has a single worker thread, so every request reuses that thread. A later request to
 * /app/plain that still reports "tc=none" therefore proves the previous filter or valve removed
 * its thread context.
 */
package com.calmeto.g3.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.common.ServiceLocator;
import com.calmeto.g3.utils.web.EmbeddedTomcat.Response;

import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * EncodingFilter, ThreadContextFilter, ThreadContextValve, ContextLoaderListenerExt and
 * ServiceInitalizeListener in an embedded Tomcat (filters/WEB-INF/web.xml, plus a /valve context).
 * One worker thread, so a later request shows whether the earlier one left its context behind.
 */
public class WebFiltersTest {
	private static EmbeddedTomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new EmbeddedTomcat("/app", "/filters");
		// Both limits are one, so a context left on the thread would show up in the next request.
		tomcat.getTomcat().getConnector().setProperty("maxThreads", "1");
		tomcat.getTomcat().getConnector().setProperty("minSpareThreads", "1");
		// The servlet, mapping and valve are added before tomcat.start(), so /valve starts with
		// its pipeline complete.
		Context valve = tomcat.getTomcat().addContext("/valve", Files.createTempDirectory("valve").toFile().getAbsolutePath());
		Tomcat.addServlet(valve, "probe", new ProbeServlet());
		valve.addServletMappingDecoded("/*", "probe");
		valve.getPipeline().addValve(new ThreadContextValve());
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void encodingFilterDecodesGbkQueryStringAndBody() throws Exception {
		String query = URLEncoder.encode("中文", "GBK");
		// The body holds only ASCII percent escapes, so ISO-8859-1 yields exactly those bytes.
		// EncodingFilter must decode both the query and the body as GBK to get back 中文 and 北京.
		byte[] body = ("b=" + URLEncoder.encode("北京", "GBK")).getBytes("ISO-8859-1");
		Response r = tomcat.request("POST", "/app/enc/x?q=" + query, "application/x-www-form-urlencoded", body, null);
		assertEquals("q=中文;b=北京;tc=none", r.body());
	}

	@Test
	public void threadContextFilterAndValveGiveEachRequestAFreshContextAndClearIt() throws Exception {
		String first = tomcat.get("/app/tc/a").body();
		String second = tomcat.get("/app/tc/b").body();
		// Context ids start with "TD". Two requests on the same single thread must still get
		// different ids, so each request gets a new context.
		assertTrue(first, first.contains(";tc=TD"));
		assertNotEquals(first, second);
		// /app/plain runs on the same thread without a context, so the filter cleared the one it
		// set for /app/tc/b.
		assertEquals("q=null;b=null;tc=none", tomcat.get("/app/plain").body());

		// The same check for ThreadContextValve: /valve/x sets a context and the next /app/plain
		// finds none.
		assertTrue(tomcat.get("/valve/x").body().contains(";tc=TD"));
		assertEquals("q=null;b=null;tc=none", tomcat.get("/app/plain").body());
	}

	@Test
	public void contextLoaderListenerExtParentsRootContextOnServiceLocator() throws Exception {
		WebApplicationContext root = WebApplicationContextUtils.getWebApplicationContext(tomcat.getContext().getServletContext());
		// The root context's parent must be the very context held by ServiceLocator, and webName
		// must resolve to "from-global" when looked up through the root.
		assertSame(ServiceLocator.instance(null).getContext(), root.getParent());
		assertEquals("from-global", root.getBean("webName").toString());
	}

	@Test
	public void serviceInitalizeListenerStartsAndStopsComponents() throws Exception {
		assertEquals("started", ProbeComponent.state);
		// Stopping the context must make the listener run destroy and restarting must run init
		// again. The context is left running because other tests in this class still use it.
		tomcat.getContext().stop();
		assertEquals("stopped", ProbeComponent.state);
		tomcat.getContext().start();
		assertEquals("started", ProbeComponent.state);
	}
}
