/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Date;

import standin.Cql;
import standin.HostStore;

/** Content created or modified in a range; a null end leaves that side open. */
public class DateRangeQuery implements SearchQuery {
    public enum DateRangeQueryType {
        CREATED, MODIFIED
    }

    private final Date from;
    private final Date to;
    private final boolean includeFrom;
    private final boolean includeTo;
    private final DateRangeQueryType type;

    public DateRangeQuery(Date from, Date to, boolean includeFrom, boolean includeTo, DateRangeQueryType type) {
        this.from = from;
        this.to = to;
        this.includeFrom = includeFrom;
        this.includeTo = includeTo;
        this.type = type;
    }

    public boolean matches(Object item, HostStore store) {
        return Cql.values(item, type == DateRangeQueryType.CREATED ? "created" : "lastmodified", store).stream().map(Date.class::cast)
                .anyMatch(date -> (from == null || (includeFrom ? !date.before(from) : date.after(from)))
                        && (to == null || (includeTo ? !date.after(to) : date.before(to))));
    }
}
