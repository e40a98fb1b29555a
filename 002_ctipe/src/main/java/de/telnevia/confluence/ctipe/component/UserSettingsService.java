/*
 * Persists two per-user boolean options in the Confluence user's property set under two fixed
 * keys, and returns them together with the selected spaces from AppSettingsManager. setSettings
 * writes both flags; getSettings reads them back, or falls back to true for both when the first
 * key has never been stored for that user.
 */
package de.telnevia.confluence.ctipe.component;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;

import de.telnevia.confluence.ctipe.conf8.component.AppSettingsManager;
import de.telnevia.confluence.ctipe.shared.model.UserSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSettingsService {
    private final static Logger log = LoggerFactory.getLogger(UserSettingsService.class);

    @ComponentImport
    private final UserAccessor userAccessor;

    private final AppSettingsManager appSettingsManager;

    /**
     * Keys under which each user's flags are stored; changing them hides values already saved, so
     * getSettings returns the defaults instead.
     */
    private final String PROPERTY_ON_EACH_PAGE = "ite-user-settings-on-each-page";
    private final String PROPERTY_BY_DOUBLE_CLICKING = "ite-user-settings-by-double-clicking";

    @Autowired
    public UserSettingsService(UserAccessor userAccessor, AppSettingsManager appSettingsManager) {
        this.userAccessor = userAccessor;
        this.appSettingsManager = appSettingsManager;
    }

    public void setSettings(ConfluenceUser confluenceUser, UserSettings userSettings) {
        PropertySet propertySet = userAccessor.getPropertySet(confluenceUser);
        // Both keys are written on every call, so after any save the existence check in
        // getSettings finds the first key.
        propertySet.setBoolean(PROPERTY_ON_EACH_PAGE, userSettings.isOnEachPage());
        propertySet.setBoolean(PROPERTY_BY_DOUBLE_CLICKING, userSettings.isByDoubleClicking());
    }

    public UserSettings getSettings(ConfluenceUser confluenceUser) {
        UserSettings userSettings = new UserSettings();

        PropertySet propertySet = userAccessor.getPropertySet(confluenceUser);
        // Only the first key's presence decides between stored values and defaults.
        if (propertySet.exists(PROPERTY_ON_EACH_PAGE)) {
            userSettings.setOnEachPage(propertySet.getBoolean(PROPERTY_ON_EACH_PAGE));
            userSettings.setByDoubleClicking(propertySet.getBoolean(PROPERTY_BY_DOUBLE_CLICKING));
            // Selected spaces come from the app-wide manager rather than the user's property set,
            // so both branches fill them identically.
            userSettings.setSelectedSpaces(appSettingsManager.getSelectedSpaces());
        } else {
            // nothing stored for this user yet: both options default to enabled
            userSettings.setOnEachPage(true);
            userSettings.setByDoubleClicking(true);
            userSettings.setSelectedSpaces(appSettingsManager.getSelectedSpaces());
        }

        return userSettings;
    }
}
