/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> implements ManagedCache {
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

    public void remove(K key) {
        values.remove(key);
    }

    /** The keys as they are now (a list of its own). */
    public Collection<K> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    public void removeAll() {
        values.clear();
    }

    @Override
    public void clear() {
        values.clear();
    }
}
