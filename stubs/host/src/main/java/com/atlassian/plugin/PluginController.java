/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin;

import standin.HostStore;

public class PluginController {
    private final HostStore store;

    public PluginController(HostStore store) {
        this.store = store;
    }

    public void enablePluginModule(String completeKey) {
        store.disabledModules.remove(completeKey);
    }
}
