/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
    CURRENT, ARCHIVED
}
