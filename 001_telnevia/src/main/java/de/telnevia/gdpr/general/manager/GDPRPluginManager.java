package de.telnevia.gdpr.general.manager;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.general.GlobalConstants;
import de.telnevia.gdpr.shared.general.manager.IGDPRPluginManager;

import org.springframework.stereotype.Component;

/***
 * The GDPRPluginManager implements the IGDPRPluginManager interface to manage plugin-related operations.
 * It interacts with the Confluence plugin system to obtain plugin details and provides a method to retrieve
 * the current version of the plugin used by the project.
 */
@Component
public class GDPRPluginManager implements IGDPRPluginManager {

    // Confluence-specific declaration Begin
    private final PluginAccessor pluginAccessor;

    public GDPRPluginManager(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
    // Confluence-specific declaration end

    /***
     * Retrieves this plugin from the Confluence plugin system.
     *
     * @return The plugin, or null if the plugin is not found.
     */
    @Override
    public Plugin getPlugin() {
        return pluginAccessor.getPlugin(GlobalConstants.PLUGIN_ADDON_KEY);
    }

    /***
     * Retrieves the current version of the de.telnevia.confluence.dgpr-tools plugin used by the project.
     *
     * @return A string representing the plugin version.
     */
    @Override
    public String getPluginVersion() {
        Plugin plugin = pluginAccessor.getPlugin(GlobalConstants.PLUGIN_ADDON_KEY);
        return plugin.getPluginInformation().getVersion();
    }

}
