package com.calmeto.g3.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/**
 * One Spring context from two comma-separated XML files, closed by shutdown.
 */
public class ServiceLocatorTest {

    @Test
    public void buildsOneContextFromCommaSeparatedFilesAndShutsItDown() {
        ServiceLocator locator = ServiceLocator.instance("spring/greeting.xml,spring/greetings.xml");
        // the bean of the second file refers to the bean of the first one
        List<?> greetings = (List<?>) locator.getContext().getBean("greetings");
        assertEquals("hello", greetings.get(0));

        locator.shutdown();
        assertNull(locator.getContext());
    }
}
