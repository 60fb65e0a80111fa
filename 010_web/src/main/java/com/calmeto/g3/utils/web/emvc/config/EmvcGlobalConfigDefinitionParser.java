/*
 * Spring XML parser for the global element. It walks the element's direct children, sends each one
 * by its local name to a helper parser, and gathers the results into lists and maps. It then
 * registers a single EmvcGlobalConfig bean definition under a fixed name. parse returns null, so
 * that registration is its whole effect. Lists keep document order, maps keep the last entry for a
 * name, and the last defaultInterceptors element wins.
 */
package com.calmeto.g3.utils.web.emvc.config;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.web.emvc.EmvcViewResolver;
import com.calmeto.g3.utils.web.emvc.exception.EmvcConfigException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmvcGlobalConfigDefinitionParser implements BeanDefinitionParser {
	protected Logger logger = LoggerFactory
			.getLogger(EmvcGlobalConfigDefinitionParser.class);

	/**
	 * The fixed registry name is used twice: to detect a second global element and to register the
	 * one definition.
	 */
	public static String GLOBALCONFIBEAN_NAME = "_emvc_global_config_bean_";

	public static final String DEFAULT_ENCODING = "utf-8";

	@Override
	public BeanDefinition parse(Element element, ParserContext ctx) {
		// Checked before any child is parsed, so a second global element fails at once;
		// isBeanNameInUse also counts aliases, so an alias with this name triggers the failure
		// too.
		if (ctx.getRegistry().isBeanNameInUse(GLOBALCONFIBEAN_NAME)) {
			throw new RuntimeException("duplicate <emvc:global> element define!");
		}

		List<InterceptorConfig> interceptors = new ArrayList<InterceptorConfig>();

		List<InterceptorStackConfig> interceptorStacks = new ArrayList<InterceptorStackConfig>();

		Map<String, ViewHelperConfig> viewHelpers = new HashMap<String, ViewHelperConfig>();

		Map<String, ResultConfig> globalResults = new HashMap<String, ResultConfig>();

		List<PropertyConfig> properties = new ArrayList<PropertyConfig>();
		
		String[] interceptorNames =null;

		NodeList childList = element.getChildNodes();
		int childNum = childList.getLength();
		// Only element nodes are handled, so whitespace text and comments between children are
		// skipped; the name tests are separate ifs, but the names differ, so at most one of them
		// matches a child.
		for (int i = 0; i < childNum; i++) {
			Node child = childList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element current = (Element) child;
				String elementName = current.getLocalName();

				if ("interceptor".equals(elementName)) {
					InterceptorConfig config = this
							.parseInterceptor(current);
					interceptors.add(config);
				}

				if ("interceptorStack".equals(elementName)) {
					InterceptorStackConfig config = this
							.parseInterceptorStack(current);
					interceptorStacks.add(config);
				}

				if ("viewHelper".equals(elementName)) {
					ViewHelperConfig viewHelper = this.parseViewHelper(current);
					// HashMap put means a later helper with the same name silently replaces the
					// earlier one.
					viewHelpers.put(viewHelper.getName(), viewHelper);
				}

				if ("result".equals(elementName)) {
					// The key is read from the element here, and parseGlobalResult reads the same
					// attribute again for the config's own name.
					globalResults.put(current.getAttribute("name"),
							this.parseGlobalResult(current));
				}
				
				if ("defaultInterceptors".equals(elementName)) {
					// Plain assignment, so with several defaultInterceptors elements only the last
					// one counts.
					interceptorNames = this.parseDefaultInterceptors(current);
				}
				
				if("property".equals(elementName)){
					properties.add(this.parseProperty(current));
				}
			}
		}

		AbstractBeanDefinition def = new RootBeanDefinition(
				EmvcGlobalConfig.class);
		def.getPropertyValues().add("interceptors", interceptors);
		def.getPropertyValues().add("interceptorStacks", interceptorStacks);
		def.getPropertyValues().add("viewHelpers", viewHelpers);
		def.getPropertyValues().add("globalResults", globalResults);
		
		def.getPropertyValues().add("properties", properties);
		
		// The property is added only when present, which leaves defaultInterceptors null in the
		// built bean otherwise.
		if(interceptorNames != null){
			def.getPropertyValues().add("defaultInterceptors", interceptorNames);
		}
		
		ctx.getRegistry().registerBeanDefinition(GLOBALCONFIBEAN_NAME, def);
		// The definition was registered above; nothing is handed back to Spring's caller.
		return null;
	}

	private ResultConfig parseGlobalResult(Element element) {
		// parse only calls this for result elements, so the guard does not fire from there.
		if (!"result".equals(element.getLocalName())) {
			return null;
		}
		String name = element.getAttribute("name");
		String type = element.getAttribute("type");

		// A missing or whitespace-only type falls back to EmvcViewResolver.DISPATCHER_VIEW; for
		// example type="  " trims to length 0 and becomes the dispatcher view.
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
					// property children of global results are not applied
				}
			}

		}

		return result;
	}

	private ViewHelperConfig parseViewHelper(Element element) {
		if (!"viewHelper".equals(element.getLocalName())) {
			return null;
		}

		String name = element.getAttribute("name");
		String className = element.getAttribute("class");
		String ref = element.getAttribute("ref");

		return new ViewHelperConfig(name, className, ref);
	}

	private InterceptorConfig parseInterceptor(Element element) {
		String name = element.getAttribute("name");
		String className = element.getAttribute("class");
		String ref = element.getAttribute("ref");
		String singleton_attr = element.getAttribute("singleton");

		InterceptorConfig interceptor = new InterceptorConfig(name, className,
				ref);

		// singleton stays at InterceptorConfig's default of true unless the attribute is
		// non-blank; Boolean.parseBoolean yields true only for "true" in any case, so
		// singleton="yes" sets false.
		if (singleton_attr != null && singleton_attr.trim().length() > 0) {
			interceptor.setSingleton(Boolean.parseBoolean(singleton_attr));
		}

		return interceptor;
	}

	private InterceptorStackConfig parseInterceptorStack(Element element) {
		String name = element.getAttribute("name");
		String interceptors_attr = element.getAttribute("interceptors");

		logger.debug("parseInterceptorStack : " + name);

		InterceptorStackConfig stack = new InterceptorStackConfig(name);

		// The split does no trimming, so interceptors="a, b" gives the names "a" and " b".
		String[] interceptors = interceptors_attr.split(",");

		stack.setInterceptorNames(interceptors);

		return stack;
	}

	public String[] parseDefaultInterceptors(Element element) {
		// Same comma split as for stacks, with no trimming, so spaces after commas stay part of
		// each name.
		String interceptors_str = element.getAttribute("ref");
		return interceptors_str.split(",");
	}

	/**
	 * 解析property配置项
	 * @param element
	 * @return
	 */
	public PropertyConfig parseProperty(Element element) {
		// At least one of value or ref must be non-empty, or EmvcConfigException is thrown; when
		// both are given, both are stored.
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
}
