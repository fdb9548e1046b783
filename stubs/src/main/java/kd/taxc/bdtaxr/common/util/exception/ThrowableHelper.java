// Stand-in for the tax base library's exception helper.
package kd.taxc.bdtaxr.common.util.exception;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Exceptions as text for logs.
 */
public class ThrowableHelper {

    /** The exception with its stack trace and causes. */
    public static String toString(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
