/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();

    public boolean containsKey(K key) {
        return values.containsKey(key);
    }

    public V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        values.put(key, value);
    }

    public void removeAll() {
        values.clear();
    }
}
