/*
 * Wraps a named Atlassian cache that maps string keys to string values for announcements. Callers
 * put, remove or clear entries directly. Private helpers convert between JSON text and lists of
 * AnnouncingModel using Gson.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncingCacheManager {

    private static final Logger log = LoggerFactory.getLogger(AnnouncingCacheManager.class);
    public static final String CACHE_NAME = "get-announcement-for-user-cache";

    /**
     * Obtained once from the CacheManager by CACHE_NAME, so every holder of that name works on the
     * same cache.
     */
    private final Cache<String, String> nextAnnouncementCache;

    @Autowired
    public AnnouncingCacheManager(@ComponentImport CacheManager cacheManager) {
        this.nextAnnouncementCache = cacheManager.getCache(CACHE_NAME);
    }

    /**
     * Removes every entry from the cache, not only the entry for one key.
     */
    public void clearCache() {
        this.nextAnnouncementCache.removeAll();
    }

    public AnnouncingModel getValue(String key) {
        return null;
    }

    public void putValue(String key, String value) {
        this.nextAnnouncementCache.put(key, value);
    }
    
    public void removeValue(String key) {
        this.nextAnnouncementCache.remove(key);
    }
    
    /**
     * The TypeToken keeps the generic element type so that Gson builds AnnouncingModel objects.
     * Any exception during parsing yields an empty list instead of propagating.
     */
    private List<AnnouncingModel> jsonToAnnouncingModels(String json) {
        try {
            Type type = new TypeToken<List<AnnouncingModel>>() {
            }.getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return Lists.newArrayList();
        }
    }
    
    /**
     * Serialization errors are swallowed and produce an empty string.
     */
    private String announcingModelsToJson(List<AnnouncingModel> announcingModels) {
        try {
            return new Gson().toJson(announcingModels);
        } catch (Exception e) {
            return "";
        }
    }

}
