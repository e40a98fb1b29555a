/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin;

public class ModuleDescriptor<T> {
    private final String completeKey;
    private final PluginAccessor pluginAccessor;

    public ModuleDescriptor(String completeKey, PluginAccessor pluginAccessor) {
        this.completeKey = completeKey;
        this.pluginAccessor = pluginAccessor;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public boolean isEnabled() {
        return pluginAccessor.isPluginModuleEnabled(completeKey);
    }
}
