/*
 * Boots /app from /tags and checks the rendered text of the tag pages. show.do puts TagActions
 * model values through the emvc tags. direct.jsp is requested without any action. form.do renders
 * the UI tags from the submitted request values. The tests then post the token from that form
 * twice.
 */
package com.calmeto.g3.utils.web.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.web.EmbeddedTomcat;
import com.calmeto.g3.utils.web.EmbeddedTomcat.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The emvc tags and UI tags rendered by Jasper after an action forwards to a JSP, and in a
 * JSP requested directly through EmvcInitializeContextFilter (tags/).
 */
public class EmvcTagsTest {
	private static EmbeddedTomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new EmbeddedTomcat("/app", "/tags").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void emvcTagsRenderModelValues() throws Exception {
		String body = tomcat.get("/app/tags/show.do").body();
		// Each expected line ends in \n, so contains() matches the whole value. show() gives
		// 2024-03-05, and the amount 12345.678 renders as 12,345.68 and 12,345.7.
		assertTrue(body, body.contains("date=2024-03-05\n"));
		assertTrue(body, body.contains("number=12,345.68\n"));
		assertTrue(body, body.contains("plain=12,345.7\n"));
		assertTrue(body, body.contains("if=A\n"));
		assertTrue(body, body.contains("elseif=Y\n"));
		// The three Items are counted from 0.
		assertTrue(body, body.contains("iterator=0:ann,1:bob,2:cid\n"));
		assertTrue(body, body.contains("nested=---ann;---bob;---cid;\n"));
		// The "<b>bold</b>" model text must come out HTML-escaped.
		assertTrue(body, body.contains("property=&lt;b&gt;bold&lt;/b&gt;\n"));
		assertTrue(body, body.contains("resource=hello from resource\n"));
		assertTrue(body, body.contains("eval=30"));

		// The p parameter alone decides whether the page prints on or off.
		assertTrue(tomcat.get("/app/direct.jsp?p=yes").body().contains("direct=on"));
		assertTrue(tomcat.get("/app/direct.jsp?p=no").body().contains("direct=off"));
	}

	@Test
	public void uiTagsRenderTemplatesWithSubmittedValuesAndTokenIsAcceptedOnce() throws Exception {
		// The submitted values pick the selections. city=2 selects Shanghai and checks the second
		// radio (city-1). fruit a and c are checked, b is not, and agree=yes is checked.
		Response form = tomcat.get("/app/tags/form.do?username=typed&city=2&fruit=a&fruit=c&agree=yes");
		String body = form.body();
		assertTrue(body, body.contains("<input type=\"text\" name=\"username\" id=\"username\" value=\"typed\" class=\"inp\"/>"));
		assertTrue(body, body.contains("<option value=\"1\">Beijing</option><option value=\"2\" selected=\"selected\">Shanghai</option>"));
		assertTrue(body, body.contains("<input type=\"radio\" name=\"city\" id=\"city-1\" value=\"2\" checked=\"checked\"/>"));
		assertTrue(body, body.contains("<input type=\"radio\" name=\"city\" id=\"city-0\" value=\"1\"/>"));
		assertTrue(body, body.contains("<input type=\"checkbox\" name=\"agree\" id=\"agree\" value=\"yes\" checked=\"checked\"/>"));
		assertTrue(body, body.contains("id=\"fruit-0\" value=\"a\" checked=\"checked\"/>"));
		assertTrue(body, body.contains("id=\"fruit-1\" value=\"b\"/>"));
		assertTrue(body, body.contains("id=\"fruit-2\" value=\"c\" checked=\"checked\"/>"));

		// \w+ takes the token value from the hidden field the form page renders.
		Matcher m = Pattern.compile("name=\"_emvc_http_token\" value=\"(\\w+)\"").matcher(body);
		assertTrue(body, m.find());
		byte[] post = ("_emvc_http_token=" + m.group(1)).getBytes("UTF-8");
		String type = "application/x-www-form-urlencoded";
		// Both posts send the form page's cookie. The first is accepted and the identical second
		// one gets 500, so a token is good for one submit.
		Response accepted = tomcat.request("POST", "/app/tags/submit.do", type, post, form.cookie());
		assertEquals(200, accepted.status);
		assertEquals("\"accepted\"", accepted.body());
		assertEquals(500, tomcat.request("POST", "/app/tags/submit.do", type, post, form.cookie()).status);
	}
}
