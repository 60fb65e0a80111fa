/*
 * Checks PinyinUtils lookups for single characters and NumberFormatUtils formatting and parsing
 * with patterns such as "#,##0.00", including heavy use from four threads at once.
 */
package com.calmeto.g3.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Pinyin first letters and number format/parse.
 */
public class FormatUtilsTest {

    @Test
    public void pinyinFirstLetters() {
        assertEquals(Character.valueOf('z'), PinyinUtils.getPinYinFirstChar('中'));
        assertEquals("guo", PinyinUtils.getPinyin('国'));
        // no reading: the character itself
        assertEquals(Character.valueOf('A'), PinyinUtils.getPinYinFirstChar('A'));
    }

    @Test
    public void numberFormatAndParse() throws Exception {
        // "#,##0.00" groups thousands and keeps two decimals, so 1234.5 gives "1,234.50"; "000"
        // pads 7 to "007".
        assertEquals("1,234.50", NumberFormatUtils.format(1234.5, "#,##0.00"));
        assertEquals("007", NumberFormatUtils.format(7L, "000"));
        // Parsing reverses the format, and the delta of 0 demands the exact value back.
        assertEquals(1234.5, NumberFormatUtils.parse("1,234.50", "#,##0.00").doubleValue(), 0);
    }

    @Test
    public void numberFormatAndParseFromSeveralThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 1; t <= 4; t++) {
            // Each task gets its own number, e.g. t=2 gives n=2222222 and, through %,d, the text
            // "2,222,222.00" under a default locale that groups with commas.
            final long n = 1111111L * t;
            final String text = String.format("%,d.00", n);
            results.add(pool.submit(() -> {
                // 20000 rounds of format and parse per task; a mismatch returns false instead of
                // throwing, so interference between threads shows up in the assert below.
                for (int i = 0; i < 20000; i++) {
                    if (!text.equals(NumberFormatUtils.format(n, "#,##0.00"))
                            || NumberFormatUtils.parse(text, "#,##0.00").longValue() != n) {
                        return false;
                    }
                }
                return true;
            }));
        }
        pool.shutdown();
        // get waits for each task and would rethrow an exception from it wrapped in
        // ExecutionException.
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
    }
}
