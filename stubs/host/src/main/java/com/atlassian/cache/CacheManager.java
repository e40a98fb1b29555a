/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    /** The cache of this name, made on first use. */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<>());
    }

    /** The host's cache of this name, or null where it has none. */
    public ManagedCache getManagedCache(String name) {
        return caches.get(name);
    }
}
