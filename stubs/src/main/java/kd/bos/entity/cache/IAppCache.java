// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.cache;

/** A cache an app shares between its requests. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
