package com.calmeto.g3.utils.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calmeto.g3.utils.rmi.demo.DemoService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * -Dmockrmi=true answers from devcfg/rmimock.properties through OGNL (runs in its own JVM).
 */
public class MockRmiTest {

	@BeforeClass
	public static void mockrmi() {
		System.setProperty("mockrmi", "true");
	}

	@Test
	public void answersFromRmimockThroughOgnl() {
		DemoService service = RemoteServiceFactory.getService(DemoService.class);
		// the entry with the call's arguments wins over the plain method name
		assertEquals("mock bob", service.hello("bob"));
		assertEquals("ann mocked", service.hello("ann"));
		assertEquals(42, service.count("k"));
		assertEquals("a null answer gives an int's default", 0, service.count("zero"));
		assertNull("no entry gives null", service.slow(1));
		try {
			service.fail(null);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("mocked failure", e.getMessage());
		}
	}
}
