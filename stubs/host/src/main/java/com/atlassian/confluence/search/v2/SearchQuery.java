/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2;

import standin.HostStore;

/** A condition on content; the host's search manager asks it about each item. */
public interface SearchQuery {
    boolean matches(Object item, HostStore store);
}
