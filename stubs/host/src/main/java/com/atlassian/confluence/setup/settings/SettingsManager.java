/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.setup.settings;

import standin.Host;

public class SettingsManager {
    private final Settings settings = new Settings();

    public SettingsManager(Host host) {
        settings.setBaseUrl(host.getBaseUrl());
    }

    public Settings getGlobalSettings() {
        return settings;
    }
}
