/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user;

public interface Entity {
    String getName();
}
