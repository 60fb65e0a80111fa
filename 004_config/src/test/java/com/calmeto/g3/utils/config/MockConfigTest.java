/*
 * Switches to mock mode in BeforeClass, then reads config_type_sys through ConfigurationUtils, a
 * config_remoteservice entry directly from a new MockConfigRepository, and an exception code and
 * message through TextResourceUtils.
 */
package com.calmeto.g3.utils.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.config.mock.MockConfigRepository;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository chosen by -Dmockconfig=true: groups from devcfg/configmock.properties, and TextResourceUtils reading them.
 */
public class MockConfigTest {

	@BeforeClass
	public static void mockMode() {
		System.setProperty("mockconfig", "true");
	}

	@Test
	public void mockModeServesConfigmockGroupsWithTypedValues() {
		// No init call is made here; ConfigurationUtils already reports itself initialized.
		assertTrue(ConfigurationUtils.initialized());
		ConfigParamGroup group = ConfigurationUtils.getConfigParamGroup("config_type_sys");
		assertEquals(3, group.keys().size());
		// Values come back typed: timeout as an Integer, enabled as a Boolean and name as a
		// String.
		assertEquals(30, group.getConfig("timeout").getValue());
		assertEquals(Boolean.TRUE, group.getConfig("enabled").getValue());
		assertEquals("mock-app", group.getConfig("name").getValue());
		assertEquals("http://127.0.0.1:8080/demo",
				new MockConfigRepository().getConfig("config_remoteservice", "com.calmeto.g3.demo").getValue());
		// An unknown group gives null rather than an empty group.
		assertNull(ConfigurationUtils.getConfigParamGroup("absent"));
	}

	@Test
	public void textResourceReadsExceptionCodeAndMessage() {
		assertEquals("DEMO-001", TextResourceUtils.getExceptionCode("com.calmeto.g3.demo.DemoException", "E001"));
		assertEquals("no balance, please recharge",
				TextResourceUtils.getExceptionMessage("com.calmeto.g3.demo.DemoException", "E001"));
		// An undefined code gives null, not an exception.
		assertNull(TextResourceUtils.getExceptionCode("com.calmeto.g3.demo.DemoException", "E404"));
	}
}
