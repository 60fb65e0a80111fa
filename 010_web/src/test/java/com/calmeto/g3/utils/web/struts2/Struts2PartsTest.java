/*
 * Sets up a three-step "pay" flow in StepCompleteBuilder, then boots /app from /struts2 and
 * requests Struts actions. The tests compare trimmed bodies, statuses and Location headers. The
 * step test keeps state only through the session cookie that step1 returns.
 */
package com.calmeto.g3.utils.web.struts2;

import static org.junit.Assert.assertEquals;

import com.calmeto.g3.utils.web.EmbeddedTomcat;
import com.calmeto.g3.utils.web.EmbeddedTomcat.Response;
import com.calmeto.g3.utils.web.struts2.interceptor.StepCompleteBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Struts2 interceptors, results and format tags in a Struts 2.3 application (struts.xml,
 * struts2/WEB-INF/web.xml) on embedded Tomcat.
 */
public class Struts2PartsTest {
	private static EmbeddedTomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		// The step order is set and afterPropertiesSet() is called before Tomcat starts.
		StepCompleteBuilder builder = new StepCompleteBuilder();
		Map<String, List<String>> steps = Collections.singletonMap("pay", Arrays.asList("/step1", "/step2", "/step3"));
		builder.setStepConfig(steps);
		builder.afterPropertiesSet();
		tomcat = new EmbeddedTomcat("/app", "/struts2").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void actionExceptionInterceptorPublishesExceptionInfoAndMapsResult() throws Exception {
		Response r = tomcat.get("/app/biz.action");
		assertEquals(200, r.status);
		// biz() throws code E01 with "order 42 refused", yet the page must show ORD-E01 and "order
		// refused". system=false reports it as a non-system exception.
		assertEquals("code=ORD-E01;text=order refused;system=false", r.body().trim());
	}

	@Test
	public void stepCompleteInterceptorRefusesStepOutOfOrder() throws Exception {
		// Requesting step2 first, with no session, is refused. After step1, its cookie lets step2
		// pass. step3 without any cookie is refused again because a fresh session has no progress.
		assertEquals("refused", tomcat.get("/app/step2.action").body().trim());

		Response step1 = tomcat.get("/app/step1.action");
		assertEquals("step ok", step1.body().trim());
		String session = step1.cookie();
		assertEquals("step ok", tomcat.request("GET", "/app/step2.action", null, null, session).body().trim());
		assertEquals("refused", tomcat.request("GET", "/app/step3.action", null, null, null).body().trim());
	}

	@Test
	public void redirectResultsAnswerWithTheirStatusAndLocation() throws Exception {
		Response redirect = tomcat.get("/app/redirect.action");
		// The redirect result answers 301 and repeats the target URL as the body.
		assertEquals(301, redirect.status);
		assertEquals("/app/target.jsp?x=1", redirect.header("Location"));
		assertEquals("/app/target.jsp?x=1", redirect.body());

		Response redirectAction = tomcat.get("/app/redirectAction.action");
		assertEquals(303, redirectAction.status);
		assertEquals("/app/step1.action", redirectAction.header("Location"));
	}

	@Test
	public void formatTagsFormatValueStackValuesInJsp() throws Exception {
		// getDate gives 2024-03-05 10:30. getAmount 12345.678 rounds to 12,345.68 at two decimals
		// and to 12,345.7 at one.
		assertEquals("2024-03-05 10:30|12,345.68|12,345.7", tomcat.get("/app/format.action").body().trim());
	}
}
