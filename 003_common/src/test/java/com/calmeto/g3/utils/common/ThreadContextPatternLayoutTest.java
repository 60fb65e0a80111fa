/*
 * Sends one log4j logger's lines to a StringWriter through the project's PatternLayout and checks
 * how %T conversions render with a thread context and after it is cleared.
 */
package com.calmeto.g3.utils.common;

import static org.junit.Assert.assertEquals;

import com.calmeto.g3.utils.common.log.PatternLayout;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

/**
 * The log4j layout prints the thread context's values.
 */
public class ThreadContextPatternLayoutTest {

    @After
    public void clear() {
        ThreadContextUtils.clearContext();
    }

    @Test
    public void printsThreadContextValuesInLogLine() {
        StringWriter out = new StringWriter();
        Logger logger = Logger.getLogger("thread-context-layout");
        // Additivity off keeps these lines out of the root logger's appenders, so only this writer
        // receives them.
        logger.setAdditivity(false);
        logger.setLevel(Level.INFO);
        PatternLayout layout = new PatternLayout();
        // Without a context each %T prints nothing, so the second line keeps only the four spaces
        // between the five conversions: "    |second".
        layout.setConversionPattern("%T{appName} %T %T{type} %T{transferLevel} %T{orderNo}|%m%n");
        logger.addAppender(new WriterAppender(layout, out));

        ThreadContextUtils.initContext("pay", "uid-1", ThreadContextType.WEB, "1").addValue("orderNo", "A42");
        logger.info("first");
        ThreadContextUtils.clearContext();
        logger.info("second");

        assertEquals("pay uid-1 WEB 1 A42|first\n    |second\n", out.toString());
    }
}
