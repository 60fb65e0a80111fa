/*
 * Holds the emvc actions the dispatcher test calls by method name, plus two interceptors that
 * record their order. Each action fills the model through ActionSupport helpers and returns a
 * result name, such as JSON, SUCCESS or STREAM, that the dispatcher turns into a response. trace()
 * and the interceptors share one list, kept as the "trace" parameter of the current ActionContext.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.annotation.Param;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Actions and interceptors of the dispatcher test application (dispatcher/emvc.xml).
 */
public class TestActions extends ActionSupport {

	/**
	 * Filled by the dispatcher through these setters from request parameters such as user.name and
	 * user.age.
	 */
	public static class User {
		private String name;
		private int age;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}
	}

	/**
	 * num is a primitive int, so a request without it cannot be bound. The test expects a 500 in
	 * that case.
	 */
	public String json(@Param("num") int num, @Param("name") String name, User user) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("num", num + 1);
		result.put("name", name);
		result.put("user", user.getName() + "/" + user.getAge());
		setJsonModel(result);
		return JSON;
	}

	public String forward() {
		User user = new User();
		user.setName("Alice");
		addModelObject("user", user);
		addActionMessages("saved ok");
		return SUCCESS;
	}

	public String redirect() {
		// The values 7 and "a b" come back in the Location header as id=7&q=a+b.
		addRedirectParam("id", 7);
		addRedirectParam("q", "a b");
		return SUCCESS;
	}

	public String stream() {
		// The content type is set on the model before the stream is handed over, and the response
		// answers with text/csv.
		getModel().setContentType("text/csv");
		setInputStream(new ByteArrayInputStream("a,b\n1,2".getBytes()));
		return STREAM;
	}

	@SuppressWarnings("unchecked")
	public String trace() {
		// The outer interceptor has already created the list, so "action" lands between the "-in"
		// and "-out" entries.
		List<String> trace = (List<String>) ActionContext.getContext().getContextParam("trace");
		trace.add("action");
		setJsonModel(trace);
		return JSON;
	}

	public String upload(@Param("file") MultipartFile file) throws Exception {
		setJsonModel("\"" + file.getOriginalFilename() + ":" + new String(file.getBytes(), "UTF-8") + "\"");
		return JSON;
	}

	/**
	 * Receives the uploaded part "f" as a File and reads its content back from disk.
	 */
	public String uploadFile(@Param("f") File f) throws Exception {
		setJsonModel("\"" + new String(Files.readAllBytes(f.toPath()), "UTF-8") + "\"");
		return JSON;
	}

	/**
	 * The argument goes unused. The action exists only to show that the call goes through.
	 */
	public String rows(List<Map<String, String>> rows) {
		setJsonModel("\"rows\"");
		return JSON;
	}

	/**
	 * Records "name-in" before and "name-out" after the rest of the chain.
	 */
	public static abstract class TraceInterceptor implements EmvcInterceptor {
		protected abstract String name();

		@SuppressWarnings("unchecked")
		public String intercept(EmvcActionInvocation invocation) throws Exception {
			List<String> trace = (List<String>) ActionContext.getContext().getContextParam("trace");
			if (trace == null) {
				trace = new ArrayList<String>();
				ActionContext.getContext().setContextParam("trace", trace);
			}
			trace.add(name() + "-in");
			String result = invocation.invoke();
			trace.add(name() + "-out");
			return result;
		}
	}

	public static class First extends TraceInterceptor {
		protected String name() {
			return "first";
		}
	}

	public static class Second extends TraceInterceptor {
		protected String name() {
			return "second";
		}
	}
}
