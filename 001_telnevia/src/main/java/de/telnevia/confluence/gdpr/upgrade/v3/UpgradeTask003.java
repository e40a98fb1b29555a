/*
 * Runs once as an Active Objects upgrade step for model version 3 and deletes the entry stored
 * under the empty key in one plugin-settings namespace, logging that entry's value first when one
 * exists. The constructor binds the namespace, and upgrade() reads, logs and removes the entry.
 * Any exception is caught and logged, so upgrade() always returns normally.
 */
package de.telnevia.confluence.gdpr.upgrade.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTask003 implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(UpgradeTask003.class);

    private final PluginSettings pluginSettings;

    public UpgradeTask003(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        // Settings are scoped to this fixed namespace string, so the get and remove below touch
        // only entries inside it.
        pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr.component.service.UserAnonymizerService");
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        try {
            log.debug("Starting upgrade job...");

            // The value is read only for logging; the removal below runs whether or not a value
            // was found.
            Object data = pluginSettings.get("");

            if (data != null)
                log.debug("Has empty pluginSettings key = '" + data.toString() + "'");
            else
                log.debug("No data found, just removing empty pluginSettings key");

            log.debug("Removing...");
            pluginSettings.remove("");
            log.debug("Empty keys has been removed successfully");
        } catch (Exception ex) {
            log.error("Failed to remove empty keys. Please remove it manually from BANDANA");
            ex.printStackTrace();
        }
    }
}
