// Stand-in for the tax base library's JSON helpers.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to and from objects, handed on to fastjson.
 */
public class JsonUtil {

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
