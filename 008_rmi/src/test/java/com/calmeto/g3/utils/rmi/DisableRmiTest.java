package com.calmeto.g3.utils.rmi;

import static org.junit.Assert.assertNull;

import com.calmeto.g3.utils.rmi.demo.DemoService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * -Ddisablermi=true gives null services, also when -Dmockrmi=true is set (runs in its own JVM).
 */
public class DisableRmiTest {

	@BeforeClass
	public static void disablermi() {
		System.setProperty("disablermi", "true");
		System.setProperty("mockrmi", "true");
	}

	@Test
	public void disablermiGivesNull() {
		assertNull(RemoteServiceFactory.getService(DemoService.class));
	}
}
