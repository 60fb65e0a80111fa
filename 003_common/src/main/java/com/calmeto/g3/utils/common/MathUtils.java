package com.calmeto.g3.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic helpers.
 */
public class MathUtils {

    /**
     * The quotient as a double, e.g. divide(1, 4) is 0.25.
     */
    public static double divide(long dividend, long divisor) {
        return (double) dividend / (double) divisor;
    }

    /**
     * Rounds half up to two decimal places.
     */
    public static BigDecimal round(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
