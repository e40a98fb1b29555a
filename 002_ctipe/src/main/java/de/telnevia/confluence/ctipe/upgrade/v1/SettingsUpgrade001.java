/*
 * Upgrade task run by the SAL upgrade framework: doUpgrade reads the stored selected-spaces string
 * from AppSettingsManager and writes back an "enabled for" mode derived from it. The manager comes
 * in through the constructor, so the read and the write both go through the same instance.
 */
package de.telnevia.confluence.ctipe.upgrade.v1;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.telnevia.confluence.ctipe.conf8.component.AppSettingsManager;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Upgrades the settings to the new format by deriving the "enabled for"
 * setting from the stored list of selected spaces.
 * </p>
 * 
 */
@Component
public class SettingsUpgrade001 implements PluginUpgradeTask
{
    
    private static final Logger log = LoggerFactory.getLogger(SettingsUpgrade001.class);
    
    private final AppSettingsManager appSettingsManager;
    
    public SettingsUpgrade001(AppSettingsManager appSettingsManager) {
        this.appSettingsManager = appSettingsManager;
    }
    

    public int getBuildNumber()
    {
        return 1; // should be incremented for each upgrade task 
    }

    public String getShortDescription()
    {
        return "Upgrades ITE settings to new format";
    }

    public Collection<Message> doUpgrade() throws Exception
    {
        log.debug("Start upgrading...");
        String selectedSpaces = this.appSettingsManager.getSelectedSpaces();
        log.debug("Current list of selected spaces = '"+selectedSpaces+"'");
        // Null, empty and whitespace-only values count as blank: "  " gives "allSpaces", while
        // "ABC,DEF" gives "selectedSpaces".
        String enabledFor = StringUtils.isNotBlank(selectedSpaces) ? "selectedSpaces" : "allSpaces";
        log.debug("will be set enabledFor = "+enabledFor);
        log.debug("saving...");
        this.appSettingsManager.setEnabledFor(enabledFor);
        log.debug("Done.");
        // An empty collection reports no messages back to the upgrade framework.
        return Collections.emptySet();
    }

    public String getPluginKey()
    {
        // Plugin key under which this task's build number is tracked.
        return "de.telnevia.inline-table-editing";
    }
    
}
