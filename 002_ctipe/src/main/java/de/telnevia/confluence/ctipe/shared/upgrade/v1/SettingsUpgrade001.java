/*
 * Converts stored app settings to a new format: a SAL upgrade task reads the saved selected-spaces
 * value and derives from it an enabled-for mode, which it saves through the settings manager
 * before reporting no messages.
 */
package de.telnevia.confluence.ctipe.shared.upgrade.v1;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.telnevia.confluence.ctipe.shared.component.IAppSettingsManager;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SettingsUpgrade001 implements PluginUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(SettingsUpgrade001.class);

    private final IAppSettingsManager appSettingsManager;

    public SettingsUpgrade001(IAppSettingsManager appSettingsManager) {
        this.appSettingsManager = appSettingsManager;
    }

    @Override
    public int getBuildNumber() {
        // Build number 1 marks this as the first settings migration; SAL runs upgrade tasks whose
        // number exceeds the plugin's stored build number.
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Upgrades ITE settings to new format";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.debug("Start upgrading...");

        final String selectedSpaces = appSettingsManager.getSelectedSpaces();
        log.debug("Current list of selected spaces = '" + selectedSpaces + "'");

        // Null, empty or whitespace-only counts as blank, so "  " yields allSpaces while "DOC"
        // yields selectedSpaces.
        final String enabledFor = StringUtils.isNotBlank(selectedSpaces) ? "selectedSpaces" : "allSpaces";
        log.debug("will be set enabledFor = " + enabledFor);

        log.debug("saving...");
        appSettingsManager.setEnabledFor(enabledFor);

        log.debug("Done.");

        // An empty collection reports no messages.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "de.telnevia.inline-table-editing";
    }
}
