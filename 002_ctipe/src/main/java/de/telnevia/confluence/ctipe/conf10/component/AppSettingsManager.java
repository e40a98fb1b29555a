/*
 * Keeps app-wide settings as strings in plugin settings and two per-user booleans in Confluence
 * user preferences, and merges both into one Configuration for each user. Reads fill in defaults
 * when a stored value is missing or blank, so callers always get a layout, a scope and every flag.
 * Built configurations are cached as Gson JSON strings keyed by user. Every setter, saveSettings
 * and setSettings clear the whole cache, because each cached entry embeds all app-wide values.
 */
package de.telnevia.confluence.ctipe.conf10.component;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.ctipe.shared.component.IAppSettingsManager;
import de.telnevia.confluence.ctipe.shared.model.Configuration;
import de.telnevia.confluence.ctipe.shared.model.UserSettings;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppSettingsManager implements IAppSettingsManager {
    private static final Logger log = LoggerFactory.getLogger(AppSettingsManager.class);
    /**
     * The named cache comes from the shared CacheManager and holds JSON strings of Configuration,
     * not the objects themselves.
     */
    private final String CACHE_NAME = "inline-table-editing-user-settings-cache";

    /**
     * Unlike the other boolean keys, this one reads as false when it has never been stored.
     */
    private final String ALWAYS_SHOW_KEY = "always-show-icons";

    // plugin settings keys
    private final String BUTTON_LAYOUT = "button-layout";

    private final String ENABLED_FOR = "enable-for";
    private final String SELECTED_SPACES = "selected-spaces";
    private final String ENABLE_DRAFT_CHECKING = "enable-draft-checking";
    private final String ENABLE_ERROR_TRACKING = "enable-error-tracking";

    // user settings keys
    private final String PROPERTY_ON_EACH_PAGE = "sal_ite-user-settings-on-each-page";
    private final String PROPERTY_BY_DOUBLE_CLICKING = "sal_ite-user-settings-by-double-clicking";

    private final String MACRO_ICON_VISIBILITY = "macro-icon-visibility";

    private final String AMPLITUDE_STATISTICS = "amplitude-statistics";

    /**
     * Maps a user's key string, or the literal "null" for no user, to that user's serialized
     * Configuration.
     */
    private final Cache<String, String> settingsCache;

    private final PluginSettings pluginSettings;
    @ComponentImport
    private final UserAccessor userAccessor;

    @Autowired
    public AppSettingsManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
            UserAccessor userAccessor, @ComponentImport CacheManager cacheManager) {
        // The namespace is the string form of this class's Package object, so moving the class to
        // another package points it at a different settings store.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(this.getClass().getPackage().toString());
        this.userAccessor = userAccessor;
        this.settingsCache = cacheManager.getCache(CACHE_NAME);
        // Empties the shared cache so the first reads rebuild from stored settings.
        invalidateCache();
    }

    public String getEnabledFor() {
        final String enabledFor = (String) pluginSettings.get(ENABLED_FOR);
        // A missing or blank value falls back to "allSpaces".
        return StringUtils.isNotBlank(enabledFor) ? enabledFor : "allSpaces";
    }

    @Override
    public void setEnabledFor(String enabledFor) {
        // The cache is cleared rather than patched, since every user's entry contains this value.
        settingsCache.removeAll();

        pluginSettings.put(ENABLED_FOR, enabledFor);
    }

    @Override
    public String getSelectedSpaces() {
        final String selectedSpaces = (String) pluginSettings.get(SELECTED_SPACES);
        return StringUtils.isNotBlank(selectedSpaces) ? selectedSpaces : "";
    }

    public void setSelectedSpaces(String selectedSpaces) {
        settingsCache.removeAll();

        pluginSettings.put(SELECTED_SPACES, selectedSpaces);
    }

    public Boolean getAlwaysShowIcons() {
        // Boolean.valueOf gives false for null and for any string other than "true" in any case,
        // so an unset key reads false.
        return Boolean.valueOf((String) pluginSettings.get(ALWAYS_SHOW_KEY));
    }

    public void setAlwaysShowIcons(Boolean alwaysShowIcons) {
        settingsCache.removeAll();

        pluginSettings.put(ALWAYS_SHOW_KEY, alwaysShowIcons.toString());
    }

    public Boolean getEnableDraftChecking() {
        final Object enableDraftChecking = pluginSettings.get(ENABLE_DRAFT_CHECKING);
        // A missing key means enabled, but a stored "false" or any other non-"true" string reads
        // false.
        return enableDraftChecking == null ? true : Boolean.valueOf((String) enableDraftChecking);
    }

    public void setEnableDraftChecking(Boolean enableDraftChecking) {
        settingsCache.removeAll();

        pluginSettings.put(ENABLE_DRAFT_CHECKING, enableDraftChecking.toString());
    }

    public Boolean getEnableErrorTracking() {
        final Object enableErrorTracking = pluginSettings.get(ENABLE_ERROR_TRACKING);
        return enableErrorTracking == null ? true : Boolean.valueOf((String) enableErrorTracking);
    }

    /**
     * Writes the value that getEnableErrorTracking reads.
     */
    public void setErrorTracking(Boolean enableErrorTracking) {
        settingsCache.removeAll();

        pluginSettings.put(ENABLE_ERROR_TRACKING, enableErrorTracking.toString());
    }

    public String getButtonLayout() {
        final String result = (String) pluginSettings.get(BUTTON_LAYOUT);
        return StringUtils.isNotBlank(result) ? result : "left";
    }

    public void setButtonLayout(String layout) {
        settingsCache.removeAll();

        pluginSettings.put(BUTTON_LAYOUT, layout);
    }

    public Boolean getMacroIconVisibility() {
        Object obj = pluginSettings.get(MACRO_ICON_VISIBILITY);
        // Same rule as draft checking: missing means true, otherwise only "true" ignoring case is
        // true.
        return obj == null || Boolean.parseBoolean((String) obj);
    }

    public void setMacroIconVisibility(Boolean visibility) {
        settingsCache.removeAll();

        // String.valueOf turns a null argument into "null", which parseBoolean later reads as
        // false; the other setters call toString and would throw on null instead.
        pluginSettings.put(MACRO_ICON_VISIBILITY, String.valueOf(visibility));
    }

    public Boolean getAmplitudeStatistics() {
        final Object amplitudeStatistics = pluginSettings.get(AMPLITUDE_STATISTICS);
        return amplitudeStatistics == null || (Boolean.valueOf((String) amplitudeStatistics));
    }

    public void setAmplitudeStatistics(Boolean amplitudeStatistics) {
        settingsCache.removeAll();
        pluginSettings.put(AMPLITUDE_STATISTICS, amplitudeStatistics.toString());
    }

    public void saveSettings(Configuration configuration) {
        // remove all items from cache
        settingsCache.removeAll();

        final String buttonLayout = configuration.getBtnLayout();
        final String enableFor = configuration.getEnabledFor();
        final String selectedSpaces = configuration.getSelectedSpaces();
        final boolean enableDraftChecking = configuration.getEnableDraftChecking();
        final boolean enableErrorTracking = configuration.getEnableErrorTracking();
        final boolean alwaysShowIcons = configuration.getAlwaysShowIcons();
        final boolean macroIconVisibility = configuration.getMacroIconVisibility();
        final boolean amplitudeStatistics = configuration.getAmplitudeStatistics();

        // A null layout is stored as "left", the same default the getter uses for blank values.
        if (buttonLayout != null) {
            setButtonLayout(buttonLayout);
        } else {
            setButtonLayout("left");
        }

        if (selectedSpaces != null) {
            setSelectedSpaces(selectedSpaces);
        } else {
            setSelectedSpaces("");
        }

        // Stored as given; the getter turns a missing or blank value into "allSpaces".
        setEnabledFor(enableFor);
        setEnableDraftChecking(enableDraftChecking);
        setErrorTracking(enableErrorTracking);
        setAlwaysShowIcons(alwaysShowIcons);
        setMacroIconVisibility(macroIconVisibility);
        setAmplitudeStatistics(amplitudeStatistics);
    }

    public Configuration getSettingsForUser(ConfluenceUser confluenceUser) {
        // Every call without a user shares the single "null" entry.
        final String cacheKey = confluenceUser == null ? "null" : confluenceUser.getKey().getStringValue();

        if (settingsCache.containsKey(cacheKey)) {
            return getCachedSettings(cacheKey);
        }

        final Configuration configuration = getNewSettings(confluenceUser);
        // The cache holds only the JSON string, so later changes to the returned object do not
        // reach the cache; each cache hit deserializes a fresh Configuration.
        final String responseContent = new Gson().toJson(configuration);

        settingsCache.put(cacheKey, responseContent);

        return configuration;
    }

    private Configuration getCachedSettings(final String cacheKey) {
        final String configurationAsString = settingsCache.get(cacheKey);
        // For this non-generic class the TypeToken type is equivalent to Configuration.class.
        final Type type = new TypeToken<Configuration>() {
        }.getType();
        final Configuration configuration = new Gson().fromJson(configurationAsString, type);
        return configuration;
    }

    public void invalidateCache() {
        settingsCache.removeAll();
    }

    private Configuration getNewSettings(ConfluenceUser confluenceUser) {
        // Per-user flags are read first, then merged with the app-wide values read through the
        // public getters, so both sources get the same defaults.
        final UserSettings settings = getUserSettings(confluenceUser);

        final String buttonLayout = getButtonLayout();
        final String enableFor = getEnabledFor();
        final String selectedSpaces = getSelectedSpaces();
        final boolean enableDraftChecking = getEnableDraftChecking();
        final boolean enableErrorTracking = getEnableErrorTracking();
        final boolean alwaysShowIcons = getAlwaysShowIcons();
        final boolean macroIconVisibility = getMacroIconVisibility();
        final boolean amplitudeStatistics = getAmplitudeStatistics();

        final Configuration configuration = Configuration.builder()
                .btnLayout(buttonLayout)
                .enabledFor(enableFor)
                .selectedSpaces(selectedSpaces)
                .enableDraftChecking(enableDraftChecking)
                .enableErrorTracking(enableErrorTracking)
                .alwaysShowIcons(alwaysShowIcons)
                .onEachPage(settings.isOnEachPage())
                .byDoubleClicking(settings.isByDoubleClicking())
                .macroIconVisibility(macroIconVisibility)
                .amplitudeStatistics(amplitudeStatistics)
                .build();

        return configuration;
    }

    public UserSettings getUserSettings(final ConfluenceUser confluenceUser) {
        final UserPreferences preferences = userAccessor.getUserPreferences(confluenceUser);

        // getBoolean yields an Optional, so a user who never saved a preference gets true for both
        // flags.
        return UserSettings.builder()
                .onEachPage(preferences.getBoolean(PROPERTY_ON_EACH_PAGE).orElse(true))
                .byDoubleClicking(preferences.getBoolean(PROPERTY_BY_DOUBLE_CLICKING).orElse(true))
                .selectedSpaces(getSelectedSpaces())
                .build();
    }

    public void setSettings(ConfluenceUser confluenceUser, UserSettings settings) {
        final UserPreferences preferences = userAccessor.getUserPreferences(confluenceUser);

        preferences.setBoolean(PROPERTY_ON_EACH_PAGE, settings.isOnEachPage());
        preferences.setBoolean(PROPERTY_BY_DOUBLE_CLICKING, settings.isByDoubleClicking());

        // Clears every user's cached entry, not only this user's, after both preferences are
        // written.
        invalidateCache();
    }
}
