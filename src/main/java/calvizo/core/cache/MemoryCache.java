/*
 * Holds values in a concurrent map from key to a soft reference wrapping the value and its
 * absolute expiry time. The garbage collector may clear entries under memory pressure; get treats
 * a cleared or expired entry as a miss and removes it.
 */
package calvizo.core.cache;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache<T> implements Cache<T> {

    private final ConcurrentHashMap<String, SoftReference<CacheEntry<T>>> cache;

    public MemoryCache() {
        cache = new ConcurrentHashMap<String, SoftReference<CacheEntry<T>>>();
    }

    @Override
    public T get(String key) {
        T ret = null;
        SoftReference<CacheEntry<T>> ref = cache.get(key);
        if (ref != null) {
            CacheEntry<T> cacheEntry = ref.get();
            // Expiry is exclusive: set at t with maxAge 5000 gives hits until t+4999 and a miss at
            // t+5000.
            if (cacheEntry != null && System.currentTimeMillis() < cacheEntry.lifetime) {
                ret = cacheEntry.entry;
            } else {
                cache.remove(key);
            }
        }
        return ret;
    }

    @Override
    public void set(String key, T obj, long maxAge) {
        CacheEntry<T> entry = new CacheEntry<T>();
        entry.entry = obj;
        // Absolute wall-clock expiry in milliseconds; a stored null value reads back as a miss.
        entry.lifetime = (System.currentTimeMillis() + maxAge);
        cache.put(key, new SoftReference<CacheEntry<T>>(entry));
    }

    @Override
    public void clear() {
        cache.clear();
    }

    static class CacheEntry<E> {
        E entry;
        long lifetime;
    }
}
