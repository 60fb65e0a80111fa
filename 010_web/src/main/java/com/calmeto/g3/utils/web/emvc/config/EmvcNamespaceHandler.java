/*
 * Registers Spring XML parsers for the emvc namespace: package elements go to
 * EmvcPackageConfigDefinitionParser and global elements to EmvcGlobalConfigDefinitionParser.
 */
package com.calmeto.g3.utils.web.emvc.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class EmvcNamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		this.registerBeanDefinitionParser("package", new EmvcPackageConfigDefinitionParser());
		this.registerBeanDefinitionParser("global", new EmvcGlobalConfigDefinitionParser());
	}

}
