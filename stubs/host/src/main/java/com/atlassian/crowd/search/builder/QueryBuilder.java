/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> Query<T> queryFor(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction, int startIndex, int maxResults) {
        return new Query<>(returnType, entity, restriction, startIndex, maxResults);
    }
}
