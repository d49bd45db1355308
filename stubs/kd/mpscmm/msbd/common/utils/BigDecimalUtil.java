// Stand-in for the maker's master-data module: BigDecimal constants and checks.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * BigDecimal constants and null-safe checks.
 */
public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Null or zero. */
    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    /** Zero; null counts as zero (callers test possibly unset prices). */
    public static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** The value divided by 100, e.g. a percent rate 13 gives 0.13. */
    public static BigDecimal div100(BigDecimal value) {
        return value.divide(HUNDRED);
    }
}
