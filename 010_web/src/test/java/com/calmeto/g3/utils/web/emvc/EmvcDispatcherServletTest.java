/*
 * Boots /app from the /dispatcher resources once for the class and calls the TestActions methods
 * over real HTTP through *.do URLs. Each test checks status, headers and body for one dispatcher
 * feature: argument binding with JSON output, forwarding to a JSP, redirects, streams and
 * interceptor order. Others cover error answers, multipart uploads and an argument type it cannot
 * fill from the request.
 */
package com.calmeto.g3.utils.web.emvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.web.EmbeddedTomcat;
import com.calmeto.g3.utils.web.EmbeddedTomcat.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EmvcDispatcherServlet on *.do with the emvc namespace (dispatcher/emvc.xml), over real HTTP.
 */
public class EmvcDispatcherServletTest {
	private static EmbeddedTomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new EmbeddedTomcat("/app", "/dispatcher").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void paramAndBeanArgumentsBindAndJsonIsWritten() throws Exception {
		// num=41 binds to the int argument and the action adds one, giving 42. user.name and
		// user.age fill the User bean, which the action writes as "Tom/30".
		Response r = tomcat.get("/app/test/json.do?num=41&name=abc&user.name=Tom&user.age=30");
		assertEquals(200, r.status);
		assertTrue(r.header("Content-Type").startsWith("application/json"));
		assertEquals("{\"num\":42,\"name\":\"abc\",\"user\":\"Tom/30\"}", r.body());
	}

	@Test
	public void dispatcherForwardsModelAndActionMessageToJsp() throws Exception {
		Response r = tomcat.get("/app/test/forward.do");
		assertEquals(200, r.status);
		// trim() drops the whitespace the JSP puts around its output.
		assertEquals("user=Alice;message=saved ok", r.body().trim());
	}

	@Test
	public void redirectAnswers302WithParams() throws Exception {
		Response r = tomcat.get("/app/test/redirect.do");
		assertEquals(302, r.status);
		// The redirect keeps the parameters in the order they were added, id then q. "a b" is
		// URL-encoded as a+b, and the /app context path prefixes the target.
		assertEquals("/app/test/target.do?id=7&q=a+b", r.header("Location"));
	}

	@Test
	public void streamSendsModelStreamWithContentType() throws Exception {
		Response r = tomcat.get("/app/test/stream.do");
		assertEquals(200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/csv"));
		assertEquals("a,b\n1,2", r.body());
	}

	@Test
	public void interceptorStackRunsInOrderAroundAction() throws Exception {
		Response r = tomcat.get("/app/test/trace.do");
		// First wraps Second, which wraps the action. Each writes "-in" before invoking the rest
		// and "-out" after, so the list nests symmetrically.
		assertEquals("[\"first-in\",\"second-in\",\"action\",\"second-out\",\"first-out\"]", r.body());
	}

	@Test
	public void missingPrimitiveParamAndWrongTokenGive500() throws Exception {
		// Without num, the primitive int argument cannot be bound, and the error page names the
		// parameter.
		Response missing = tomcat.get("/app/test/json.do?name=abc");
		assertEquals(500, missing.status);
		assertTrue(missing.body().contains("http param invalid : num"));

		// A token value the server never issued is refused with 500, and the page echoes the
		// submitted value.
		Response token = tomcat.get("/app/test/json.do?num=1&name=abc&_emvc_http_token=forged");
		assertEquals(500, token.status);
		assertTrue(token.body().contains("token in request : forged"));
	}

	@Test
	public void multipartUploadReachesMultipartFileAndFileArguments() throws Exception {
		String boundary = "----b0undary";
		// A hand-built body with a single part. Multipart needs CRLF line ends and a closing
		// boundary followed by "--".
		String body = "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"hello.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"
				+ "hello upload\r\n"
				+ "--" + boundary + "--\r\n";
		Response r = tomcat.request("POST", "/app/test/upload.do", "multipart/form-data; boundary=" + boundary,
				body.getBytes("UTF-8"), null);
		assertEquals(200, r.status);
		assertEquals("\"hello.txt:hello upload\"", r.body());

		// A field name shorter than three characters still makes a temp file for a File argument.
		byte[] shortName = body.replace("name=\"file\"", "name=\"f\"").getBytes("UTF-8");
		Response f = tomcat.request("POST", "/app/test/uploadFile.do", "multipart/form-data; boundary=" + boundary,
				shortName, null);
		assertEquals(200, f.status);
		assertEquals("\"hello upload\"", f.body());
	}

	@Test
	public void listOfMapsArgumentDoesNotStopTheAction() throws Exception {
		// No parameters are sent. The only check is that the action still runs when its List of
		// Maps argument cannot be filled from the request.
		Response r = tomcat.get("/app/test/rows.do");
		assertEquals(200, r.status);
		assertEquals("\"rows\"", r.body());
	}
}
