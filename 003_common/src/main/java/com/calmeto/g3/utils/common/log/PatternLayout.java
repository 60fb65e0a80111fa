/*
 * Log4j pattern layout that hands pattern parsing to ThreadContextPatternParser instead of the
 * default parser.
 */
package com.calmeto.g3.utils.common.log;

import org.apache.log4j.helpers.PatternParser;

public class PatternLayout extends org.apache.log4j.PatternLayout {
    protected PatternParser createPatternParser(String pattern) {
        return new ThreadContextPatternParser(pattern);
    }
}
