// Stand-in for the tax base library's decimal helpers.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * Decimal conversions and sums. A missing value (null or blank text) counts as zero.
 */
public class BigDecimalUtil {

    /** The scale of amounts: two decimals, rounded half-up. */
    private static final int AMOUNT_SCALE = 2;

    /** The value as a BigDecimal: a BigDecimal as is, anything else through its text. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** The sum of the two; either may be missing. */
    public static BigDecimal addObject(BigDecimal augend, Object addend) {
        return toBigDecimal(augend).add(toBigDecimal(addend));
    }

    /** The amount at two decimals, rounded half-up. */
    public static BigDecimal setScale(BigDecimal value) {
        return toBigDecimal(value).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
    }

    /** The amount text at two decimals, rounded half-up. */
    public static BigDecimal setScale(String value) {
        return toBigDecimal(value).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
    }
}
