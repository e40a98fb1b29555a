/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Any of its restrictions. */
public class BooleanRestrictionImpl implements SearchRestriction {
    private final List<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(Collection<SearchRestriction> restrictions) {
        this.restrictions = new ArrayList<>(restrictions);
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
