/*
 * Reads and writes a Confluence user's two boolean editor preferences through SAL user settings.
 * If nothing is stored there yet, it falls back to the user's legacy property set. getSettings
 * checks the SAL store first. When that store is empty, it builds the values from the property set
 * (or from defaults) and writes them back through setSettings, so later reads take the SAL branch.
 * Selected spaces are never stored per user; both read paths take them from AppSettingsManager.
 */
package de.telnevia.confluence.ctipe.component;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.usersettings.UserSettingsService;
import com.opensymphony.module.propertyset.PropertySet;

import de.telnevia.confluence.ctipe.conf8.component.AppSettingsManager;
import de.telnevia.confluence.ctipe.shared.model.UserSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomUserSettingsService {
    private static final Logger log = LoggerFactory.getLogger(CustomUserSettingsService.class);

    @ComponentImport
    private UserSettingsService userSettingsService;
    @ComponentImport
    private UserAccessor userAccessor;
    private AppSettingsManager appSettingsManager;

    /**
     * The same key strings are used in the SAL user settings and in the legacy property set read
     * by getOldSettings, so renaming them would stop old values from being found.
     */
    private final String PROPERTY_ON_EACH_PAGE = "ite-user-settings-on-each-page";
    private final String PROPERTY_BY_DOUBLE_CLICKING = "ite-user-settings-by-double-clicking";

    @Autowired
    public CustomUserSettingsService(UserSettingsService userSettingsService, UserAccessor userAccessor,
            AppSettingsManager appSettingsManager) {
        this.userSettingsService = userSettingsService;
        this.userAccessor = userAccessor;
        this.appSettingsManager = appSettingsManager;
    }

    /**
     * Only the two booleans are persisted, and any selectedSpaces in the argument is ignored. Each
     * put overwrites that key for the user.
     */
    public void setSettings(ConfluenceUser confluenceUser, UserSettings settings) {
        userSettingsService.updateUserSettings(confluenceUser.getKey(),
                builder -> builder.put(PROPERTY_ON_EACH_PAGE, settings.isOnEachPage())
                        .put(PROPERTY_BY_DOUBLE_CLICKING, settings.isByDoubleClicking())
                        .build());
        // Runs after every write, including the write-back that getSettings performs on the first
        // read.
        appSettingsManager.invalidateCache();
    }

    public UserSettings getSettings(ConfluenceUser confluenceUser) {
        com.atlassian.sal.api.usersettings.UserSettings userSettings = userSettingsService
                .getUserSettings(confluenceUser.getKey());
        UserSettings mySettings;
        // An empty key set means the settings were never copied over; a user with any stored key
        // takes the else branch.
        if (userSettings.getKeys().isEmpty()) {
            // Nothing stored yet: take the settings from the user's property set and store them
            mySettings = getOldSettings(confluenceUser);
            setSettings(confluenceUser, mySettings);
        } else {
            // A key missing from an otherwise non-empty store defaults to true. For example, if
            // only on-each-page is stored as false, the result is onEachPage=false and
            // byDoubleClicking=true.
            mySettings = de.telnevia.confluence.ctipe.shared.model.UserSettings.builder()
                    .onEachPage(userSettings.getBoolean(PROPERTY_ON_EACH_PAGE).getOrElse(true))
                    .byDoubleClicking(userSettings.getBoolean(PROPERTY_BY_DOUBLE_CLICKING).getOrElse(true))
                    .selectedSpaces(appSettingsManager.getSelectedSpaces())
                    .build();
        }

        return mySettings;
    }

    private UserSettings getOldSettings(ConfluenceUser confluenceUser) {
        UserSettings userSettings = new UserSettings();
        PropertySet propertySet = userAccessor.getPropertySet(confluenceUser);

        // The presence of the on-each-page key alone selects this branch; the double-click value
        // is then read without its own existence check.
        if (propertySet.exists(PROPERTY_ON_EACH_PAGE)) {
            userSettings.setOnEachPage(propertySet.getBoolean(PROPERTY_ON_EACH_PAGE));
            userSettings.setByDoubleClicking(propertySet.getBoolean(PROPERTY_BY_DOUBLE_CLICKING));
            userSettings.setSelectedSpaces(appSettingsManager.getSelectedSpaces());
        } else {
            // With no legacy data, both options default to true, the same defaults getSettings
            // uses.
            userSettings.setOnEachPage(true);
            userSettings.setByDoubleClicking(true);
            userSettings.setSelectedSpaces(appSettingsManager.getSelectedSpaces());
        }

        return userSettings;
    }
}
