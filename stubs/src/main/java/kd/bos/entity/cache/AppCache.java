// Stand-in for the host platform's application caches: one in-memory cache per app id, values kept as JSON text.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new IAppCache() {
            private final Map<String, String> values = new HashMap<>();

            public void put(String key, Object value) {
                values.put(key, JSON.toJSONString(value));
            }

            public <T> T get(String key, Class<T> type) {
                String text = values.get(key);
                return text == null ? null : JSON.parseObject(text, type);
            }

            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
