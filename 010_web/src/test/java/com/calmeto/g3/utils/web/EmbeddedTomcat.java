package com.calmeto.g3.utils.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * Test host: an embedded Tomcat 9 (with Jasper) on a free port of 127.0.0.1, serving one web
 * application from a test resource folder, and a small HTTP client.
 */
public class EmbeddedTomcat {
	private Tomcat tomcat;
	private Context context;

	public EmbeddedTomcat(String contextPath, String resourceDir) throws Exception {
		tomcat = new Tomcat();
		// Each instance gets a fresh temporary directory; nothing here deletes it.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toFile().getAbsolutePath());
		Connector connector = new Connector();
		// Port 0 asks the system for any free port; url later reads the actual port through
		// getLocalPort.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		// resourceDir is resolved relative to this class and must be a directory on the file
		// system; a missing resource or a non-file URI makes this line throw.
		File docBase = new File(EmbeddedTomcat.class.getResource(resourceDir).toURI());
		context = tomcat.addWebapp(contextPath, docBase.getAbsolutePath());
	}

	public Context getContext() {
		return context;
	}

	public Tomcat getTomcat() {
		return tomcat;
	}

	public EmbeddedTomcat start() throws Exception {
		tomcat.start();
		return this;
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path;
	}

	/**
	 * One exchange without following redirects; body is sent as is when not null.
	 */
	public Response request(String method, String path, String contentType, byte[] body, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		// Redirects are not followed, so tests see the 3xx status and can read its Location
		// header.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(method);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			conn.setDoOutput(true);
			// The content type is sent only together with a body; a GET from get() sends neither.
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		Response r = new Response();
		r.status = conn.getResponseCode();
		r.connection = conn;
		// For statuses of 400 and above, getInputStream throws, so the error stream is read
		// instead. That stream can be null, which leaves an empty body.
		InputStream in = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
		}
		r.bytes = bytes.toByteArray();
		return r;
	}

	public Response get(String path) throws Exception {
		return request("GET", path, null, null, null);
	}

	public static class Response {
		public int status;
		public byte[] bytes;
		public HttpURLConnection connection;

		public String body() {
			// Decodes the body as UTF-8 unless the caller names another charset.
			return body("UTF-8");
		}

		public String body(String charset) {
			return new String(bytes, Charset.forName(charset));
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		/**
		 * "name=value" of the first Set-Cookie header, for the next request.
		 */
		public String cookie() {
			String setCookie = header("Set-Cookie");
			// Keeps only the part before the first ';' of the Set-Cookie value that header()
			// returns; for example, "S=abc; Path=/; HttpOnly" gives "S=abc", ready for the cookie
			// argument of request.
			return setCookie == null ? null : setCookie.split(";")[0];
		}
	}
}
