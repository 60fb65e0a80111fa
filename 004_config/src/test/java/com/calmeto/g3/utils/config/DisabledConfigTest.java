/*
 * Sets both switches before ConfigurationUtils is first used, then shows that a group lookup and
 * an exception-code lookup both return null.
 */
package com.calmeto.g3.utils.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository chosen by -Ddisableconfig=true, which wins over -Dmockconfig=true: no configuration at all.
 */
public class DisabledConfigTest {

	@BeforeClass
	public static void disabled() {
		System.setProperty("disableconfig", "true");
		System.setProperty("mockconfig", "true");
	}

	@Test
	public void disabledModeHasNoConfig() {
		// Reports initialized even though no configuration is loaded.
		assertTrue(ConfigurationUtils.initialized());
		assertNull(ConfigurationUtils.getConfigParamGroup("config_type_sys"));
		assertNull(TextResourceUtils.getExceptionCode("com.calmeto.g3.demo.DemoException", "E001"));
	}
}
