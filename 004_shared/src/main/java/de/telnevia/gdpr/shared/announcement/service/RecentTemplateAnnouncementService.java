/*
 * Keeps, for each property key, a map from template id to last-use date, capped at five entries,
 * and returns the ids with the most recent first. A write reads the map from the property manager,
 * creates it if it is absent, evicts the oldest-dated entry when a new key would make a sixth,
 * then stores the whole map back as JSON.
 */
package de.telnevia.gdpr.shared.announcement.service;

import de.telnevia.gdpr.shared.announcement.manager.IRecentTemplateAnnouncementsPropertyManager;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class RecentTemplateAnnouncementService {

    private final IRecentTemplateAnnouncementsPropertyManager recentTemplateAnnouncementsPropertyManager;

    public RecentTemplateAnnouncementService(
            IRecentTemplateAnnouncementsPropertyManager recentTemplateAnnouncementsPropertyManager) {
        this.recentTemplateAnnouncementsPropertyManager = recentTemplateAnnouncementsPropertyManager;
    }

    public void setToRecentTemplatesProperty(final String propertyKey, final Long key, final Date value) {
        Map<Long, Date> propertyMap = recentTemplateAnnouncementsPropertyManager.getPropertyMap(propertyKey);

        // A missing property is created before use, so the code below always works on a non-null
        // map.
        if(propertyMap == null)
            propertyMap = recentTemplateAnnouncementsPropertyManager.initProperty(propertyKey);

        // At most five recent templates are kept; the oldest one makes room for a new key.
        if(propertyMap.size() == 5 && !propertyMap.containsKey(key)){
            Set<Map.Entry<Long, Date>> entries = propertyMap.entrySet();
            // Finds the entry with the earliest date. The orElse(null) branch is never reached
            // because the map holds five entries here. For example, with dates on days 1 through
            // 5, adding a new key removes the day-1 entry.
            Long oldestElementId = entries.stream().min(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            propertyMap.remove(oldestElementId);
        }

        // Reusing an existing key only replaces its date, so no entry is evicted.
        propertyMap.put(key, value);
        // The change is persisted only through this set call, which writes the full map as JSON
        // after every update.
        recentTemplateAnnouncementsPropertyManager.set(propertyKey,
                GDPRJsonUtils.toJson(propertyMap)
        );
    }

    public List<Long> getRecentTemplateAnnouncementsIds(String propertyKey) {
        Map<Long, Date> propertyMap = recentTemplateAnnouncementsPropertyManager.getPropertyMap(propertyKey);

        // Returns an empty list when nothing has been stored under the key yet.
        if(propertyMap == null)
            return new ArrayList<>();

        return recentTemplateAnnouncementsPropertyManager.getPropertyMap(propertyKey)
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparing(Date::getTime).reversed()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
