/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    CONTAINS
}
