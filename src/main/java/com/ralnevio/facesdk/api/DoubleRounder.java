/*
 * Rounds a Double to four decimal places with half-up rounding, and returns null or NaN unchanged.
 */
package com.ralnevio.facesdk.api;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DoubleRounder {
    public static Double roundToFourDecimals(Double value) {
        if (value == null || value.isNaN()) {
            return value;
        } else {
            // BigDecimal.valueOf goes through the decimal string form, so 0.12345 becomes 0.1235.
            // Infinite values make it throw NumberFormatException.
            return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
        }
    }
}
