/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import standin.Cql;
import standin.HostStore;

public class InSpaceQuery implements SearchQuery {
    private final String spaceKey;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean matches(Object item, HostStore store) {
        return Cql.values(item, "space", store).contains(spaceKey);
    }
}
