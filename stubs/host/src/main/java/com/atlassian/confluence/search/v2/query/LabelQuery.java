/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import standin.Cql;
import standin.HostStore;

public class LabelQuery implements SearchQuery {
    private final String label;

    public LabelQuery(String label) {
        this.label = label;
    }

    public boolean matches(Object item, HostStore store) {
        return Cql.values(item, "label", store).contains(label);
    }
}
