/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, CANONICAL, RELATIVE, RELATIVE_CANONICAL, AUTO
}
