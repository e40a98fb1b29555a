/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.pluginsettings;

import standin.HostStore;

public class PluginSettingsFactory {
    private final HostStore store;

    public PluginSettingsFactory(HostStore store) {
        this.store = store;
    }

    public PluginSettings createSettingsForKey(String key) {
        return new PluginSettings(store.pluginSettings, key == null ? "" : key + "\u0000");
    }

    public PluginSettings createGlobalSettings() {
        return createSettingsForKey(null);
    }
}
