package calvizo.core.cache;

/**
 * Key/value cache whose entries expire maxAge milliseconds after they are set; an expired or
 * absent key reads as null.
 */
public interface Cache<T> {

    T get(String key);

    void set(String key, T obj, long maxAge);

    void clear();
}
