/*
 * Exercises YeepayRuntimeException message formatting, ids and real class names, then sends a
 * YeepayBizException subclass through upcasting and downcasting and merges an extra stack frame
 * into it.
 */
package com.calmeto.g3.utils.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Messages with arguments, and business exceptions crossing a remote boundary (upcast on the
 * server, downcast on the client).
 */
public class YeepayExceptionTest {

    /**
     * Public and static with the (String, String, Object...) constructor, so downcasting can load
     * it by name and build it by reflection.
     */
    public static class OrderMissingException extends YeepayBizException {
        private static final long serialVersionUID = 1L;

        public OrderMissingException(String defineCode, String message, Object... args) {
            super(defineCode, message, args);
        }
    }

    @Test
    public void messageArgumentsAreFormattedOnlyWhenGiven() {
        // "{0}" is filled because an argument is given; an empty argument array keeps the text
        // unchanged, placeholder included.
        assertEquals("service not found,service:/a", new YeepayRuntimeException("service not found,service:{0}", "/a").getMessage());
        assertEquals("keep {0}", new YeepayRuntimeException("keep {0}", new Object[0]).getMessage());
        YeepayRuntimeException a = new YeepayRuntimeException("x");
        // Each instance draws a fresh id at construction.
        assertNotEquals(a.getId(), new YeepayRuntimeException("x").getId());
        assertEquals(YeepayRuntimeException.class.getName(), a.getRealClassName());
    }

    @Test
    public void bizExceptionUpcastAndDowncast() {
        // The message is formatted here to "order 42 missing"; upcasting and downcasting pass that
        // text on with no arguments, so it is not formatted again.
        OrderMissingException original = new OrderMissingException("E01", "order {0} missing", "42");
        YeepayBizException plain = (YeepayBizException) original.upcasting();
        assertSame(YeepayBizException.class, plain.getClass());
        assertEquals(OrderMissingException.class.getName(), plain.getRealClassName());
        assertEquals("order 42 missing", plain.getMessage());

        YeepayBizException back = plain.downcasting();
        assertSame(OrderMissingException.class, back.getClass());
        assertEquals("E01", back.getDefineCode());
        assertEquals("order 42 missing", back.getMessage());
        // copyTo carries the id over, so the rebuilt exception matches the original in logs.
        assertEquals(original.getId(), back.getId());

        int frames = back.getStackTrace().length;
        // Merging appends after the exception's own frames, so the length grows by exactly the one
        // frame given.
        back.mergeStackTrace(new StackTraceElement[] { new StackTraceElement("C", "m", "C.java", 1) });
        assertEquals(frames + 1, back.getStackTrace().length);
    }
}
