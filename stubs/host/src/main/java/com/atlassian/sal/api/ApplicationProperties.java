/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api;

import standin.Host;

public class ApplicationProperties {
    private final Host host;

    public ApplicationProperties(Host host) {
        this.host = host;
    }

    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE ? "" : host.getBaseUrl();
    }

    public String getBaseUrl() {
        return host.getBaseUrl();
    }

    public String getDisplayName() {
        return "Confluence";
    }
}
