/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.bonnie;

public interface Searchable {
    long getId();
}
