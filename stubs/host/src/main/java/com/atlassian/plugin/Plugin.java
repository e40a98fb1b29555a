/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin;

import java.util.Date;

public interface Plugin {
    String getKey();

    /** The module of this key, or null. */
    ModuleDescriptor<?> getModuleDescriptor(String key);

    PluginInformation getPluginInformation();

    Date getDateInstalled();
}
