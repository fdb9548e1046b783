// Stand-in for the host platform's application cache: values kept as JSON text by key, as a shared cache holds them.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
