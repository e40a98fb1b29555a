/*
 * Records, per user and module, whether an intro has been seen. The entries live in plugin
 * settings namespaced by this package's name plus "-" and the module name, and are keyed by the
 * user's key. The first check stores the visit time, and later checks report the intro as seen
 * until deleteIntroMarker clears the entry.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntroManager {
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final UserAccessor userAccessor;

    @Autowired
    public IntroManager(PluginSettingsFactory pluginSettingsFactory, UserAccessor userAccessor) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userAccessor = userAccessor;
    }

    /**
     * Has a side effect: the first call for a user and module stores the current time in
     * milliseconds as a string and returns false, and every later call returns true. Throws when
     * the user name is unknown.
     */
    public boolean isIntroShowed(String moduleName, String userName) throws Exception {
        ConfluenceUser user = userAccessor.getUserByName(userName);

        if (user == null) {
            throw new Exception("User not found " + userName);
        }

        String userKey = user.getKey().getStringValue();
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(getClass().getPackage().getName() + "-" + moduleName);
        Object firstVisitTime = pluginSettings.get(userKey);

        if (firstVisitTime == null) {
            pluginSettings.put(userKey, String.valueOf(new Date().getTime()));
            return false;
        }

        return true;
    }

    /**
     * After removal, the next isIntroShowed call returns false again and stores a fresh time.
     */
    public void deleteIntroMarker(String moduleName, String userName) throws Exception {
        ConfluenceUser user = userAccessor.getUserByName(userName);

        if (user == null) {
            throw new Exception("User not found " + userName);
        }

        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(getClass().getPackage().getName() + "-" + moduleName);
        // The marker is stored under the user key, not the user name
        pluginSettings.remove(user.getKey().getStringValue());
    }
}
