// Stand-in for the tax base library's string helpers.
package kd.taxc.bdtaxr.common.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * String checks and padding, handed on to commons-lang3.
 */
public class StringUtil {

    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    /** The number, padded on the left with fill up to length characters: (3, 2, '0') gives "03". */
    public static String fillCharAtLeft(int value, int length, char fill) {
        return StringUtils.leftPad(String.valueOf(value), length, fill);
    }
}
