/*
 * Keeps announcement data as strings in Confluence's global plugin settings, so every caller that
 * uses the same key shares the same value. Maps from Long to Date are stored as JSON text through
 * GDPRJsonUtils. initProperty writes an empty map and returns it, and getPropertyMap parses the
 * stored text back.
 */
package de.telnevia.gdpr.announcement.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.telnevia.gdpr.shared.announcement.manager.IRecentTemplateAnnouncementsPropertyManager;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class RecentTemplateAnnouncementsPropertyManager implements IRecentTemplateAnnouncementsPropertyManager {

    private final PluginSettings pluginSettings;

    public RecentTemplateAnnouncementsPropertyManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public void set(String key, String value) {
        this.pluginSettings.put(key, value);
    }

    public String get(String key) {
        // The cast throws ClassCastException if something other than a String was stored under
        // this key.
        return (String) this.pluginSettings.get(key);
    }

    public Map<Long, Date> getPropertyMap(String propertyKey) {
        return GDPRJsonUtils.fromJson((String) this.pluginSettings.get(propertyKey), type);
    }

    /**
     * Overwrites any existing value for the key, so earlier entries are lost once this runs.
     */
    public Map<Long, Date> initProperty(String propertyKey) {
        Map<Long, Date> map = new HashMap<>(5);
        String property = GDPRJsonUtils.toJson(map);
        set(propertyKey, property);
        return map;
    }
}
