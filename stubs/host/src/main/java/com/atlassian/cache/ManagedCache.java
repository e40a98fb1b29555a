/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.cache;

public interface ManagedCache {
    void clear();
}
