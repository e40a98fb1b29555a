/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;

import java.util.Collection;

public final class Combine {
    private Combine() {
    }

    public static SearchRestriction anyOf(Collection<SearchRestriction> restrictions) {
        return new BooleanRestrictionImpl(restrictions);
    }
}
