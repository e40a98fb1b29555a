/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.search.query;

import java.util.Arrays;
import java.util.List;

public class MultiTermBooleanQuery implements Query {
    private final List<Query> queries;
    private final boolean conjunction;

    private MultiTermBooleanQuery(Query[] queries, boolean conjunction) {
        this.queries = Arrays.asList(queries);
        this.conjunction = conjunction;
    }

    public static MultiTermBooleanQuery anyOf(Query[] queries) {
        return new MultiTermBooleanQuery(queries, false);
    }

    public static MultiTermBooleanQuery allOf(Query[] queries) {
        return new MultiTermBooleanQuery(queries, true);
    }

    public List<Query> getQueries() {
        return queries;
    }

    public boolean isConjunction() {
        return conjunction;
    }
}
