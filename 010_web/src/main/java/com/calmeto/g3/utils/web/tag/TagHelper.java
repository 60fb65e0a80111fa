/*
 * Evaluates tag expressions with MVEL against the current request's view context: the context map
 * supplies named values, and other names are read from the root object. findStringValue
 * interpolates each "%{...}" segment by calling findObjectValue. findBooleanValue and evalToString
 * also build on findObjectValue. evalTemplate loads a template from the classpath and renders it
 * with only the map it is given, not the view context. Any evaluation or loading failure surfaces
 * as an ETagException.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.common.MessageFormater;
import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.ViewContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mvel2.MVEL;
import org.mvel2.templates.TemplateRuntime;

/**
 * 标签的表达式和模板工具。表达式为MVEL表达式，在当前视图上下文中求值：上下文中的值按名字取，
 * 其它名字取根对象（如iterator的当前元素）的属性。字符串属性只有"%{...}"中的部分按表达式求值。
 * UI模板为classpath下 com/calmeto/g3/utils/web/tag/ui/template/&lt;模板名&gt;.mvel 的MVEL模板。
 */
public class TagHelper {
	public static MessageFormater formater = new MessageFormater();

	public static final String TEMPLATE_PATH = "com/calmeto/g3/utils/web/tag/ui/template/";

	/**
	 * 表达式求值，可以写成"expr"或"%{expr}"；null返回null
	 */
	public Object findObjectValue(String expression) {
		if (expression == null) {
			return null;
		}
		String expr = expression.trim();
		// Only a wrapper around the whole trimmed string is removed, so " %{a.b} " becomes "a.b".
		if (expr.startsWith("%{") && expr.endsWith("}")) {
			expr = expr.substring(2, expr.length() - 1);
		}
		ViewContext context = ActionContext.getContext().getViewContext();
		try {
			// Every exception from MVEL is rethrown with the original expression in the message.
			return MVEL.eval(expr, context.getRootObject(), context.getContextMap());
		} catch (Exception e) {
			throw new ETagException("eval expression fail : " + expression + ", " + e.getMessage(), e);
		}
	}

	/**
	 * 不含"%{...}"的字符串原样返回，否则把每个"%{expr}"换成表达式的值（null为空串）
	 */
	public String findStringValue(String text) {
		if (text == null || text.indexOf("%{") < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = text.indexOf("%{", pos)) >= 0) {
			// The first '}' after "%{" ends the expression, so an expression containing '}' is cut
			// short. For example, "Hi %{user.name}!" becomes "Hi " plus the value plus "!".
			int end = text.indexOf('}', start);
			if (end < 0) {
				// An unclosed "%{" stops the scan, and the rest of the text, including the "%{",
				// is copied literally.
				break;
			}
			sb.append(text, pos, start);
			Object value = findObjectValue(text.substring(start + 2, end));
			sb.append(value == null ? "" : value.toString());
			pos = end + 1;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	/**
	 * null或空的表达式为false；值为字符串时按"true"判断
	 */
	public boolean findBooleanValue(String expression) {
		if (expression == null || expression.trim().length() == 0) {
			return false;
		}
		Object value = findObjectValue(expression);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// parseBoolean ignores case, so the string "TRUE" gives true; any other value, such as the
		// number 1, gives false.
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * A null expression makes findObjectValue return null, so defaultValue is returned.
	 */
	public String evalToString(String expression, String defaultValue) {
		Object value = findObjectValue(expression);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * 用上下文中的值渲染模板
	 */
	public String evalTemplate(String templateName, Map context) {
		String template = null;
		// The name is given without its extension; for example, "select" loads TEMPLATE_PATH +
		// "select.mvel".
		InputStream in = TagHelper.class.getClassLoader().getResourceAsStream(TEMPLATE_PATH + templateName + ".mvel");
		if (in == null) {
			throw new ETagException("template not found : " + templateName);
		}
		try {
			template = IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new ETagException("read template fail : " + templateName, e);
		} finally {
			// The stream is closed in finally, on the success path and the failure path alike.
			IOUtils.closeQuietly(in);
		}
		Object output = TemplateRuntime.eval(template, context);
		return output == null ? "" : output.toString();
	}
}
