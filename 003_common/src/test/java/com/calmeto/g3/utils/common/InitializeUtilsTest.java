/*
 * Counts how often InitializeUtils calls init and destroy on CountingComponent, checking that
 * calling initComponents or destoryComponents twice reaches the component once.
 */
package com.calmeto.g3.utils.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The components listed in META-INF/components.properties are started once and stopped.
 */
public class InitializeUtilsTest {

    /**
     * Counters are static because InitializeUtils creates the instance, not the test; they persist
     * in the JVM, so the expected counts assume nothing else triggered them.
     */
    public static class CountingComponent {
        static int inits;
        static int destroys;

        public void init() {
            inits++;
        }

        public void destroy() {
            destroys++;
        }
    }

    @Test
    public void startsListedComponentsOnceAndStopsThem() {
        InitializeUtils.initComponents();
        InitializeUtils.initComponents();
        assertEquals(1, CountingComponent.inits);

        InitializeUtils.destoryComponents();
        InitializeUtils.destoryComponents();
        assertEquals(1, CountingComponent.destroys);
    }
}
