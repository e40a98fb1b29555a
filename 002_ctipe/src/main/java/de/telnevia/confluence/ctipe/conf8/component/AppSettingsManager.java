/*
 * Keeps app-wide options as strings in plugin settings under fixed keys, and two per-user flags as
 * booleans in each user's property set, applying defaults on read when a value is absent.
 * getSettingsForUser merges both into one Configuration and caches it as JSON under the user's
 * key. Every setter, saveSettings and setSettings clear the whole cache first, so the next read
 * rebuilds from storage. The constructor also clears the cache, so nothing already held in the
 * named cache is served before a fresh read.
 */
package de.telnevia.confluence.ctipe.conf8.component;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opensymphony.module.propertyset.PropertySet;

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
     * Named cache from the cache manager; any component asking for the same name shares its
     * entries.
     */
    private final String CACHE_NAME = "inline-table-editing-user-settings-cache";
    private final String ALWAYS_SHOW_KEY = "always-show-icons";
    private final String BUTTON_LAYOUT = "button-layout";
    private final String ENABLED_FOR = "enable-for";
    private final String SELECTED_SPACES = "selected-spaces";
    private final String ENABLE_DRAFT_CHECKING = "enable-draft-checking";
    private final String ENABLE_ERROR_TRACKING = "enable-error-tracking";
    /**
     * These two keys live in the user's property set, not in plugin settings.
     */
    private final String PROPERTY_ON_EACH_PAGE = "sal_ite-user-settings-on-each-page";
    private final String PROPERTY_BY_DOUBLE_CLICKING = "sal_ite-user-settings-by-double-clicking";
    private final String MACRO_ICON_VISIBILITY = "macro-icon-visibility";
    private final String AMPLITUDE_STATISTICS = "amplitude-statistics";

    /**
     * Maps a user key, or "null" for anonymous users, to a Configuration serialized as JSON; each
     * cached entry embeds every app-wide option, which is why every app-wide write clears all
     * entries.
     */
    private final Cache<String, String> settingsCache;
    private final PluginSettings pluginSettings;

    @ComponentImport
    private final UserAccessor userAccessor;

    @Autowired
    public AppSettingsManager(@ComponentImport final PluginSettingsFactory pluginSettingsFactory,
                              final UserAccessor userAccessor,
                              @ComponentImport final CacheManager cacheManager) {
        // The namespace is the string form of this class's package, so moving the class to another
        // package would read and write a different settings store.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(this.getClass().getPackage().toString());
        this.userAccessor = userAccessor;
        this.settingsCache = cacheManager.getCache(CACHE_NAME);
        invalidateCache();
    }

    public String getEnabledFor() {
        // A missing or blank value reads as "allSpaces".
        String enabledFor = (String) pluginSettings.get(ENABLED_FOR);
        return StringUtils.isNotBlank(enabledFor) ? enabledFor : "allSpaces";    }

    @Override
    public void setEnabledFor(String enabledFor) {
        settingsCache.removeAll();
        pluginSettings.put(ENABLED_FOR, enabledFor);
    }

    @Override
    public String getSelectedSpaces() {
        String selectedSpaces =  (String) pluginSettings.get(SELECTED_SPACES);
        // A missing or blank value reads as the empty string, never null.
        return StringUtils.isNotBlank(selectedSpaces) ? selectedSpaces : "";
    }

    public void setSelectedSpaces(String selectedSpaces) {
        settingsCache.removeAll();
        pluginSettings.put(SELECTED_SPACES, selectedSpaces);
    }

    public Boolean getAlwaysShowIcons() {
        // Boolean.valueOf on a missing value gives false, so this option defaults to off, unlike
        // draft checking, error tracking, macro icons and statistics, which default to on.
        return Boolean.valueOf((String) pluginSettings.get(ALWAYS_SHOW_KEY));
    }

    public void setAlwaysShowIcons(Boolean alwaysShowIcons) {
        settingsCache.removeAll();
        // toString throws on a null argument, so callers must pass a non-null value here and in
        // the other Boolean setters that use toString.
        pluginSettings.put(ALWAYS_SHOW_KEY, alwaysShowIcons.toString());
    }

    public Boolean getEnableDraftChecking() {
        Object enableDraftChecking = pluginSettings.get(ENABLE_DRAFT_CHECKING);
        // A missing value means true; a stored "TRUE" in any case reads as true and any other
        // string as false.
        return enableDraftChecking == null ? true : Boolean.valueOf((String) enableDraftChecking);
    }

    public void setEnableDraftChecking(Boolean enableDraftChecking) {
        settingsCache.removeAll();
        pluginSettings.put(ENABLE_DRAFT_CHECKING, enableDraftChecking.toString());
    }

    public Boolean getEnableErrorTracking() {
        Object enableErrorTracking = pluginSettings.get(ENABLE_ERROR_TRACKING);
        return enableErrorTracking == null ? true : Boolean.valueOf((String) enableErrorTracking);
    }

    public void setErrorTracking(Boolean enableErrorTracking) {
        settingsCache.removeAll();
        pluginSettings.put(ENABLE_ERROR_TRACKING, enableErrorTracking.toString());
    }

    public String getButtonLayout() {
        String result = (String) pluginSettings.get(BUTTON_LAYOUT);
        // A missing or blank value reads as "left".
        return StringUtils.isNotBlank(result) ? result : "left";
    }

    public void setButtonLayout(String layout) {
        settingsCache.removeAll();
        pluginSettings.put(BUTTON_LAYOUT, layout);
    }

    public Boolean getMacroIconVisibility() {
        Object obj = pluginSettings.get(MACRO_ICON_VISIBILITY);
        // A missing value means true; otherwise only a case-insensitive "true" counts.
        return obj == null || Boolean.parseBoolean((String)obj);
    }

    public void setMacroIconVisibility(Boolean visibility) {
        settingsCache.removeAll();
        // String.valueOf turns a null argument into "null", which reads back as false.
        pluginSettings.put(MACRO_ICON_VISIBILITY, String.valueOf(visibility));
    }

    public Boolean getAmplitudeStatistics() {
        Object amplitudeStatistics = pluginSettings.get(AMPLITUDE_STATISTICS);
        return amplitudeStatistics == null || Boolean.valueOf((String) amplitudeStatistics);
    }

    public void setAmplitudeStatistics(Boolean amplitudeStatistics) {
        settingsCache.removeAll();
        pluginSettings.put(AMPLITUDE_STATISTICS, amplitudeStatistics.toString());
    }

    /**
     * Applies a whole configuration at once; each setter it calls clears the cache again, so the
     * clear here just guarantees an empty cache even before the first write.
     */
    public void saveSettings(Configuration configuration) {
        settingsCache.removeAll();

        String buttonLayout = configuration.getBtnLayout();
        String enableFor = configuration.getEnabledFor();
        String selectedSpaces = configuration.getSelectedSpaces();
        boolean enableDraftChecking = configuration.getEnableDraftChecking();
        boolean enableErrorTracking = configuration.getEnableErrorTracking();
        boolean alwaysShowIcons = configuration.getAlwaysShowIcons();
        boolean macroIconVisibility = configuration.getMacroIconVisibility();
        boolean amplitudeStatistics = configuration.getAmplitudeStatistics();

        // A null layout is stored as "left", matching the default of getButtonLayout.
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

        // The value is stored as given; getEnabledFor maps a missing or blank result back to
        // "allSpaces".
        setEnabledFor(enableFor);
        setEnableDraftChecking(enableDraftChecking);
        setErrorTracking(enableErrorTracking);
        setAlwaysShowIcons(alwaysShowIcons);
        setMacroIconVisibility(macroIconVisibility);
        setAmplitudeStatistics(amplitudeStatistics);
    }

    public Configuration getSettingsForUser(ConfluenceUser confluenceUser) {
        // All anonymous requests share the single "null" key and therefore one cached
        // configuration.
        final String cacheKey = confluenceUser == null ? "null" : confluenceUser.getKey().getStringValue();

        // If the entry is removed between containsKey and get, Gson.fromJson receives null and
        // returns null, so the method falls through and rebuilds rather than failing.
        Configuration cached = settingsCache.containsKey(cacheKey) ? getCachedSettings(cacheKey) : null;
        if (cached != null) {
            return cached;
        }

        Configuration configuration = getNewSettings(confluenceUser);
        // Storing JSON instead of the object means each cache hit returns a newly deserialized
        // copy, so a caller changing the returned Configuration never alters the cached entry.
        String responseContent = new Gson().toJson(configuration);

        settingsCache.put(cacheKey, responseContent);

        return configuration;
    }

    private Configuration getCachedSettings(String cacheKey) {
        String configurationAsString = settingsCache.get(cacheKey);
        // Configuration is not generic, so this token resolves to the same type as
        // Configuration.class.
        Type type = new TypeToken<Configuration>() {
        }.getType();

        return new Gson().fromJson(configurationAsString, type);
    }

    public void invalidateCache() {
        settingsCache.removeAll();
    }

    /**
     * Reads every app-wide option fresh from plugin settings; getUserSettings may write default
     * flags into the user's property set as a side effect, which also clears the cache.
     */
    private Configuration getNewSettings(ConfluenceUser confluenceUser) {
        UserSettings settings = getUserSettings(confluenceUser);
        String buttonLayout = getButtonLayout();
        String enableFor = getEnabledFor();
        String selectedSpaces = getSelectedSpaces();
        boolean enableDraftChecking = getEnableDraftChecking();
        boolean enableErrorTracking = getEnableErrorTracking();
        boolean alwaysShowIcons = getAlwaysShowIcons();
        boolean macroIconVisibility = getMacroIconVisibility();
        boolean amplitudeStatistics = getAmplitudeStatistics();

        Configuration configuration = Configuration.builder()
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

    /**
     * Returns stored flags only when both exist; otherwise it builds defaults and, for a user with
     * a property set, persists them. Example: a user with only on-each-page=false stored gets
     * onEachPage false and byDoubleClicking true, both are written, and the next call takes the
     * else branch.
     */
    public UserSettings getUserSettings(ConfluenceUser confluenceUser) {
        PropertySet userPropertySet = userAccessor.getPropertySet(confluenceUser);
        UserSettings mySettings;
        // A null property set, as for an anonymous user, yields defaults on every call and stores
        // nothing.
        if (!isPropertyExists(userPropertySet)) {
            mySettings = getDefaultSettings(confluenceUser);
            if (userPropertySet != null) {
                // setSettings clears the whole cache, even when reached from getSettingsForUser;
                // that method still caches its rebuilt result afterwards.
                setSettings(confluenceUser, mySettings);
            }
        } else {
            mySettings = UserSettings.builder()
                    .onEachPage(userPropertySet.getBoolean(PROPERTY_ON_EACH_PAGE))
                    .byDoubleClicking(userPropertySet.getBoolean(PROPERTY_BY_DOUBLE_CLICKING))
                    .selectedSpaces(getSelectedSpaces())
                    .build();
        }
        return mySettings;
    }

    /**
     * The property set is dereferenced without a check, so the user must have one; a null set
     * throws here.
     */
    public void setSettings(ConfluenceUser confluenceUser, UserSettings settings) {
        PropertySet userPropertySet = userAccessor.getPropertySet(confluenceUser);

        userPropertySet.setBoolean(PROPERTY_ON_EACH_PAGE, settings.isOnEachPage());
        userPropertySet.setBoolean(PROPERTY_BY_DOUBLE_CLICKING, settings.isByDoubleClicking());

        // Clears every user's entry, not only this user's, since the cache offers no narrower step
        // here.
        invalidateCache();
    }

    /**
     * Keeps whichever flag is already stored and uses true for any flag that is absent or when
     * there is no property set.
     */
    private UserSettings getDefaultSettings(ConfluenceUser confluenceUser) {
        PropertySet userPropertySet = userAccessor.getPropertySet(confluenceUser);

        UserSettings userSettings = UserSettings.builder()
                .onEachPage(userPropertySet != null && userPropertySet.exists(PROPERTY_ON_EACH_PAGE)
                        ? userPropertySet.getBoolean(PROPERTY_ON_EACH_PAGE)
                        : true)
                .byDoubleClicking(userPropertySet != null && userPropertySet.exists(PROPERTY_BY_DOUBLE_CLICKING)
                        ? userPropertySet.getBoolean(PROPERTY_BY_DOUBLE_CLICKING)
                        : true)
                .selectedSpaces(getSelectedSpaces())
                .build();

        return userSettings;
    }

    /**
     * Looks up the user's property set and delegates to the overload below.
     */
    public Boolean isPropertyExists(ConfluenceUser user) {
        PropertySet propertySet = userAccessor.getPropertySet(user);
        return isPropertyExists(propertySet);
    }

    public Boolean isPropertyExists(PropertySet propertySet) {
        // True only when the set exists and both per-user keys are present; one key alone counts
        // as not existing.
        return propertySet != null && propertySet.exists(PROPERTY_ON_EACH_PAGE) && propertySet.exists(PROPERTY_BY_DOUBLE_CLICKING);
    }
}
