/*
 * Keeps lists of AnnouncementModel in the Atlassian cache named after AnnouncementService, stored
 * as JSON strings. put serialises with GDPRJsonUtils, and get parses the string back or returns an
 * empty list for a missing key. Removal matches keys by substring: cleanUserCache drops every key
 * containing a user key, and removeBulk drops every key containing any given token. Constructing
 * the component empties the cache.
 */
package de.telnevia.gdpr.announcement.manager;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementCacheManager;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementService;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceCacheManager implements IAnnouncementCacheManager {

    private final Cache<String, String> cache;

    @Autowired
    public ConfluenceCacheManager(@ComponentImport CacheManager cacheManager) {
        this.cache = cacheManager.getCache(AnnouncementService.class.getName());
        // Empties the named cache at construction, so entries stored before this component existed
        // are never read back through it.
        removeAll();
    }

    @Override
    public void removeAll() {
        cache.removeAll();
    }

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public List<AnnouncementModel> get(String key) {
        // A missing key yields a new empty list, never null.
        if (containsKey(key)) {
            String data = cache.get(key);
            return (List<AnnouncementModel>) GDPRJsonUtils.fromJson(data, GDPRJsonUtils.ANNOUNCEMENT_LIST_TYPE);
        } else {
            return Lists.newArrayList(new AnnouncementModel[0]);
        }
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void put(String key, List<AnnouncementModel> value) {
        cache.put(key, GDPRJsonUtils.toJson(value));
    }

    /**
     * Matches by substring, so any longer key that contains the user key is removed as well.
     */
    public void cleanUserCache(String userKey) {
        cache.getKeys().stream()
                .filter(key -> key.contains(userKey))
                .forEach(cache::remove);
    }

    @Override
    public void removeBulk(String... keys) {
        // Each argument may hold several tokens separated by ", ". For example, ("a, b", null,
        // "c") becomes {"a","b","c"}. Nulls are dropped, and a token that trims to empty is
        // contained in every key, so it removes them all.
        Set<String> uniqueKeys = Arrays.stream(keys)
                .filter(Objects::nonNull)
                .flatMap(key -> Arrays.stream(key.split(", ")))
                .map(String::trim)
                .collect(Collectors.toSet());

        // Matching keys are collected into a list first and removed afterwards, so the cache is
        // not changed while its keys are being streamed.
        List<String> filteredKeys = cache.getKeys().stream()
                .filter(k -> uniqueKeys.stream().filter(Objects::nonNull).anyMatch(k::contains))
                .collect(Collectors.toList());

        filteredKeys.forEach(cache::remove);
    }

    public int size() {
        return cache.getKeys().size();
    }

    public List<String> getKeys() {
        return (List<String>) cache.getKeys();
    }
}
