// Stand-in for the maker's master-data module: null checks.
package kd.mpscmm.msbd.common.utils;

/**
 * Null checks.
 */
public class CommonUtils {

    /** Null, or a string that is empty or only blanks. */
    public static boolean isNull(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }
}
