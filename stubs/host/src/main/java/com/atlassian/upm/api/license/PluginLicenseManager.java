/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The host's licence manager stand-in: it never holds a licence, whatever is asked. */
public class PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    public String getPluginKey() {
        return null;
    }
}
