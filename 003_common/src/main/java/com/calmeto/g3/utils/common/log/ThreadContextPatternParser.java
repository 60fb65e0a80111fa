package com.calmeto.g3.utils.common.log;

import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContext;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j pattern parser that adds the conversion character 'T' for the current thread context:
 * %T prints the thread UID, %T{name} prints appName, threadUID, newThreadUID, type or
 * transferLevel, and any other name prints the context value stored under it. Without a thread
 * context the conversion prints nothing.
 */
public class ThreadContextPatternParser extends PatternParser {

    public ThreadContextPatternParser(String pattern) {
        super(pattern);
    }

    @Override
    protected void finalizeConverter(char c) {
        if (c == 'T') {
            addConverter(new ThreadContextConverter(formattingInfo, extractOption()));
        } else {
            super.finalizeConverter(c);
        }
    }

    private static class ThreadContextConverter extends PatternConverter {
        private final String name;

        ThreadContextConverter(FormattingInfo formattingInfo, String name) {
            super(formattingInfo);
            this.name = name;
        }

        @Override
        protected String convert(LoggingEvent event) {
            if (!ThreadContextUtils.contextInitialized()) {
                return null;
            }
            ThreadContext context = ThreadContextUtils.getContext();
            Object value;
            if (name == null || "threadUID".equals(name)) {
                value = context.getThreadUID();
            } else if ("appName".equals(name)) {
                value = context.getAppName();
            } else if ("newThreadUID".equals(name)) {
                value = context.getNewThreadUID();
            } else if ("type".equals(name)) {
                value = context.getType();
            } else if ("transferLevel".equals(name)) {
                value = context.getTransferLevel();
            } else {
                value = context.getValue(name);
            }
            return value == null ? null : value.toString();
        }
    }
}
