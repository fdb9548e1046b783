// Stand-in for the tax base library's emptiness checks.
package kd.taxc.bdtaxr.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Emptiness of any value, handed on to commons-lang3: null, an empty text, an empty collection
 * (a DynamicObjectCollection is a List), an empty map and an empty array are empty; anything
 * else, such as a filter, an enum constant or a record, is not.
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return ObjectUtils.isNotEmpty(obj);
    }
}
