/*
 * Spring XML parser for a package element. It first validates and normalizes the package name. It
 * then parses each action child, including its results, properties and interceptor list, and
 * records the last defaultInterceptors child. Finally it registers one EmvcPackageConfig
 * definition named after the package, failing on a duplicate. parse returns null, so the registry
 * entry is its only output.
 */
package com.calmeto.g3.utils.web.emvc.config;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.EmvcViewResolver;
import com.calmeto.g3.utils.web.emvc.exception.EmvcConfigException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmvcPackageConfigDefinitionParser implements BeanDefinitionParser {
	/**
	 * The bean name is the normalized package name plus this suffix; for example "/admin/" becomes
	 * "admin_emvc_package_".
	 */
	public static String PACKAGE_NAME_POSTFIX = "_emvc_package_";

	/**
	 * Used for any action whose method attribute is missing or blank.
	 */
	public static String DEFAULT_EXECUTE_METHOD = "execute";

	/**
	 * The whole trimmed action name must consist of characters from this class, which admits
	 * digits, ASCII letters, underscore, comma and hyphen; "*" means a zero-length name also
	 * matches.
	 */
	public static String ACTION_NAME_REGEXP = "[0-9,a-z,A-Z_,\\-]*";
	
	/**
	 * Same class as action names plus '/', so nested paths such as "shop/admin" pass.
	 */
	public static String PACKAGE_NAME_REGEXP = "[0-9,a-z,A-Z_,\\-,/]*";

	@Override
	public BeanDefinition parse(Element element, ParserContext ctx) {
		// The name is normalized before the children are read, so an invalid package name throws
		// before any action is parsed.
		String packageName = trimPackageName(element.getAttribute("name"));
		List<ActionConfig> actions = new ArrayList<ActionConfig>();
		String[] interceptorNames = null;

		NodeList childList = element.getChildNodes();
		int childNum = childList.getLength();
		for (int i = 0; i < childNum; i++) {
			Node child = childList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element current = (Element) child;
				String elementName = current.getLocalName();
				if ("action".equals(elementName)) {
					actions.add(this.parseAction(current));
				}
				// 为每个包定义默认使用的拦截器
				if ("defaultInterceptors".equals(elementName)) {
					// A plain assignment, so the last defaultInterceptors child wins.
					interceptorNames = this.parseDefaultInterceptors(current);
				}
			}
		}
		
		
		String beanName = packageName+PACKAGE_NAME_POSTFIX;
		
		// Checked only after all actions are parsed, so action errors show first; names that
		// normalize alike, such as "a/" and "/a", collide here.
		if(ctx.getRegistry().containsBeanDefinition(beanName)) {
			throw new RuntimeException("duplicate mvc package name : "+packageName);
		}
		
		AbstractBeanDefinition def = new RootBeanDefinition(
				EmvcPackageConfig.class);
		
		def.getPropertyValues().add("packageName", packageName);
		def.getPropertyValues().add("actions", actions);
		
		// Added only when present, so the package bean's defaultInterceptors stays unset
		// otherwise.
		if(interceptorNames != null){
			def.getPropertyValues().add("defaultInterceptors", interceptorNames);
		}
		
		ctx.getRegistry().registerBeanDefinition(beanName,def);
		return null;
	}
	
	/**
	 * 解析property配置项
	 * @param element
	 * @return
	 */
	public PropertyConfig parseProperty(Element element) {
		String name = element.getAttribute("name");
		String value = element.getAttribute("value");
		String ref = element.getAttribute("ref");
		
		if(CheckUtils.isEmpty(value) && CheckUtils.isEmpty(ref)){
			throw new EmvcConfigException("property value or ref must be specified");
		}
		
		PropertyConfig property = new PropertyConfig();
		property.setName(name);
		property.setValue(value);
		property.setRef(ref);
		
		return property;
	}

	/**
	 * Builds one ActionConfig. The name is validated, method defaults to execute, and singleton
	 * and the interceptor list change only when their attributes are non-blank. Result children
	 * are stored through addResult under each result's name, and property children are appended
	 * through addProperty in document order.
	 */
	public ActionConfig parseAction(Element element) {
		String actionName = trimActionName(element.getAttribute("name"));
		String ref = element.getAttribute("ref");
		String className = element.getAttribute("class");
		String methodName = element.getAttribute("method");
		if(methodName == null || methodName.trim().length() == 0){
			methodName = DEFAULT_EXECUTE_METHOD;
		}
		String singleton_attr = element.getAttribute("singleton");
		String interceptors_attr = element.getAttribute("interceptors");

		ActionConfig action = new ActionConfig(actionName, className, ref,
				methodName);

		if (singleton_attr != null && singleton_attr.trim().length() > 0) {
			action.setSingleton(Boolean.parseBoolean(singleton_attr));
		}

		// The split does no trimming, so "auth, log" gives "auth" and " log"; a blank attribute
		// leaves the action's interceptors as ActionConfig set them.
		if (interceptors_attr != null && interceptors_attr.trim().length() > 0) {
			action.setInterceptors(interceptors_attr.split(","));
		}

		NodeList childList = element.getChildNodes();
		int childNum = childList.getLength();
		for (int i = 0; i < childNum; i++) {
			Node child = childList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element current = (Element) child;
				if ("result".equals(current.getLocalName())) {
					ResultConfig result = this.parseActionResults(current);
					action.addResult(result.getName(), result);
				}
				
				// property支持
				if("property".equals(current.getLocalName())){
					action.addProperty(this.parseProperty(current));
				}
			}
		}

		return action;
	}

	public ResultConfig parseActionResults(Element element) {
		String name = element.getAttribute("name");
		String type = element.getAttribute("type");
		// Same default as global results: a missing or blank type becomes
		// EmvcViewResolver.DISPATCHER_VIEW.
		if (type == null || type.trim().length() == 0) {
			type = EmvcViewResolver.DISPATCHER_VIEW;
		}

		String value = element.getAttribute("value");

		ResultConfig result = new ResultConfig(name, type, value);

		NodeList childList = element.getChildNodes();
		int childNum = childList.getLength();
		for (int i = 0; i < childNum; i++) {
			Node child = childList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element current = (Element) child;
				if ("property".equals(current.getLocalName())) {
					// Each property child goes through parseProperty, so a property with neither
					// value nor ref aborts the whole configuration.
					result.addProperty(this.parseProperty(current));
				}
			}

		}

		return result;
	}
	
	public String[] parseDefaultInterceptors(Element element){
		String interceptors_str = element.getAttribute("ref");
		return interceptors_str.split(",");
	}
	
	/**
	 * Trims whitespace, validates against PACKAGE_NAME_REGEXP, then strips slashes at both ends.
	 * Validation runs before stripping: " /shop/admin/ " trims to "/shop/admin/", passes, and ends
	 * as "shop/admin". Any character outside the class, such as '.', throws WebRuntimeException.
	 */
	public static String trimPackageName(String name){
		if(name == null){
			return "";
		}
		
		name = name.trim();
		
		if(!name.matches(PACKAGE_NAME_REGEXP)){
			throw new WebRuntimeException("packageName must match"+PACKAGE_NAME_REGEXP+", packageName : "+name);
		}
		
		// Loops rather than a single strip, so repeated slashes also go: "//a//" becomes "a".
		while(name.startsWith("/")){
			name = name.substring(1, name.length());
		}
		
		while(name.endsWith("/")){
			name = name.substring(0, name.length()-1);
		}
		
		return name;
	}
	
	/**
	 * Trims and validates only; slashes are outside ACTION_NAME_REGEXP, so "list-users" passes
	 * while "a/b" throws WebRuntimeException.
	 */
	public String trimActionName(String name){
		if(name == null){
			return "";
		}
		
		name = name.trim();
		
		if(!name.matches(ACTION_NAME_REGEXP)){
			throw new WebRuntimeException("actionName must match"+ACTION_NAME_REGEXP+", actionName : "+name);
		}
		
		return name;
	}
}
