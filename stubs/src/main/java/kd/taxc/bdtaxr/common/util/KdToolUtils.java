// Stand-in for the tax base library's conversion helpers.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

public class KdToolUtils {

    /** The numbers written in the texts, as Longs. */
    public static List<Long> stringToLong(String[] texts) {
        List<Long> numbers = new ArrayList<>();
        for (String text : texts) {
            numbers.add(Long.parseLong(text.trim()));
        }
        return numbers;
    }
}
