/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.HostStore;

/** All (and) or any (or) of its queries. */
public class BooleanQuery implements SearchQuery {
    private final List<SearchQuery> queries;
    private final boolean all;

    private BooleanQuery(Collection<? extends SearchQuery> queries, boolean all) {
        this.queries = new ArrayList<>(queries);
        this.all = all;
    }

    public static SearchQuery composeAndQuery(Collection<? extends SearchQuery> queries) {
        return new BooleanQuery(queries, true);
    }

    public static SearchQuery composeOrQuery(Collection<? extends SearchQuery> queries) {
        return new BooleanQuery(queries, false);
    }

    public boolean matches(Object item, HostStore store) {
        return all ? queries.stream().allMatch(q -> q.matches(item, store)) : queries.stream().anyMatch(q -> q.matches(item, store));
    }
}
