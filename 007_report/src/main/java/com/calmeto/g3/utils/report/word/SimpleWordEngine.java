/*
 * Renders a classpath Velocity template into an output stream, reading the template and writing
 * the output as GBK. The static block configures Velocity once per class load to find templates on
 * the classpath. process then fills one context with the tools first, then "datas" and "datasize",
 * then the extra data, so a later entry with the same key replaces an earlier one. setExtraData
 * must be called before process for that data to appear.
 */
package com.calmeto.g3.utils.report.word;

import com.calmeto.g3.utils.report.utils.Constants;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleWordEngine {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 模板路径
	 */
	private String templatePath;

	/**
	 * 输出流
	 */
	private OutputStream target;

	/**
	 * data
	 */
	private Collection<?> datas;

	/**
	 * extra data
	 */
	private Map<String, Object> extraData;

	/**
	 * tools
	 */
	private Map<String, Object> tools;

	static {
		Velocity.setProperty("resource.loader", "class");
		Velocity.setProperty("class.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		try {
			Velocity.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SimpleWordEngine(String templatePath, OutputStream target,
			Collection<?> datas, Map<String, Object> tools) {
		this.templatePath = templatePath; // 选择 模板文件
		this.target = target;
		this.datas = datas;
		this.tools = tools;
	}

	public void process() throws ResourceNotFoundException,
			ParseErrorException, Exception {
		// 读取数据到Context
		VelocityContext context = new VelocityContext();
		setDisplayTools(context, tools);
		context.put("datas", datas);
		// datas must be non-null, since size() on null throws NullPointerException before any
		// output is written.
		context.put("datasize", datas.size());
		if (extraData != null && !extraData.isEmpty()) {
			for (String key : extraData.keySet()) {
				context.put(key, extraData.get(key));
			}
		}

		// The template is loaded before the writer exists, so a missing or unparsable template
		// throws without writing to target.
		Template template = Velocity.getTemplate(templatePath, Constants.CHARSET);

		Writer writer = null;
		try {
			writer = new OutputStreamWriter(target, Constants.CHARSET);

			template.merge(context, writer);
		} catch (Throwable e) {
			logger.error("解析模板生成报表时出错", e);
			throw new RuntimeException(e);
		} finally {
			// Closing the OutputStreamWriter also closes the caller's target stream, so target
			// cannot be written to after process.
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * 设置工具类到VelocityContext中
	 * 
	 * @param context
	 * @param tools
	 */
	public void setDisplayTools(VelocityContext context,
			Map<String, Object> tools) {
		// Null or empty tools leave the context unchanged; otherwise each entry becomes a template
		// variable under its key.
		if (tools == null || tools.isEmpty()) {
			return;
		}
		for (String key : tools.keySet()) {
			context.put(key, tools.get(key));
		}
	}

	public Map getExtraData() {
		return extraData;
	}

	public void setExtraData(Map extraData) {
		this.extraData = extraData;
	}

}
