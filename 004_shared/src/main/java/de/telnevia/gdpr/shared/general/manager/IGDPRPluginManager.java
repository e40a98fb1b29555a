/*
 * Contract for obtaining the plugin and its version string.
 */
package de.telnevia.gdpr.shared.general.manager;

import com.atlassian.plugin.Plugin;

public interface IGDPRPluginManager {
    Plugin getPlugin();
    
    String getPluginVersion();
}
