/*
 * Stores the name of the group whose members may switch users, as one string in plugin settings
 * under a fixed namespace key. setFusGroup writes it and getFusGroup reads it back, with no checks
 * either way.
 */
package de.telnevia.confluence.fus.component.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationManager {
    //  plugin settings key of the group allowed to switch users
    private static final String RUN_FUS_GROUP_PROPERTY_NAME = "RUN_FUS_GROUP";

    private PluginSettings pluginSettings;

    @Autowired
    public ConfigurationManager(
        @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        // Settings are scoped to this namespace key, so RUN_FUS_GROUP does not mix with entries of
        // the same name stored elsewhere.
        pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.fus");
    }

    public void setFusGroup(String RunFusGroup) {
        // Overwrites any earlier value stored under the same key.
        pluginSettings.put(RUN_FUS_GROUP_PROPERTY_NAME, RunFusGroup);
    }

    public String getFusGroup() {
        // Returns null when nothing has been saved; SudoAccessUtils.canSudo treats a blank or null
        // value as no group restriction.
        final String runFusGroup = (String) pluginSettings.get(RUN_FUS_GROUP_PROPERTY_NAME);
        return runFusGroup;
    }
}
