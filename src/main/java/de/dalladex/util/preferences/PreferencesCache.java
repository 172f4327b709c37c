package de.dalladex.util.preferences;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread safe cache for settings: an entry expires after the maximum age passed to the
 * constructor.
 */
public class PreferencesCache {

    private final long maxAgeMillis;
    private final ConcurrentHashMap<String, CacheEntry> map = new ConcurrentHashMap<>();

    public PreferencesCache(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * Returns the cached value or null if there is none or it is expired
     */
    public String get(String key) {
        CacheEntry entry = this.map.get(key);
        if (entry == null) {
            return (null);
        }
        if (System.currentTimeMillis() - entry.created > this.maxAgeMillis) {
            this.map.remove(key, entry);
            return (null);
        }
        return (entry.value);
    }

    public void put(String key, String value) {
        this.map.put(key, new CacheEntry(value));
    }

    public void remove(String key) {
        this.map.remove(key);
    }

    public void clear() {
        this.map.clear();
    }

    private static class CacheEntry {

        private final String value;
        private final long created = System.currentTimeMillis();

        CacheEntry(String value) {
            this.value = value;
        }
    }

}
