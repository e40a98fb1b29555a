/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.search.query;

import org.apache.commons.lang3.StringUtils;

public abstract class TermQuery implements Query {
    public static final String SUBSTRING_STARTS_WITH = "starts_with";
    public static final String SUBSTRING_ENDS_WITH = "ends_with";
    public static final String SUBSTRING_CONTAINS = "contains";
    public static final String WILDCARD = "*";

    private final String term;
    private final String matchingRule;

    protected TermQuery(String term, String matchingRule) {
        this.term = term;
        this.matchingRule = matchingRule;
    }

    protected TermQuery(String term) {
        this(term, null);
    }

    public String getTerm() {
        return term;
    }

    public String getMatchingRule() {
        return matchingRule;
    }

    /** Whether the value matches this term under its rule (case-insensitive). */
    public boolean matches(String value) {
        // This stub matches values itself, ignoring case, whereas in atlassian-user a TermQuery
        // only carries the term and rule and the user repository does the search.
        if (value == null || term == null) {
            return false;
        }
        if (WILDCARD.equals(term)) {
            return true;
        }
        if (SUBSTRING_CONTAINS.equals(matchingRule)) {
            return StringUtils.containsIgnoreCase(value, term);
        }
        if (SUBSTRING_STARTS_WITH.equals(matchingRule)) {
            return StringUtils.startsWithIgnoreCase(value, term);
        }
        if (SUBSTRING_ENDS_WITH.equals(matchingRule)) {
            return StringUtils.endsWithIgnoreCase(value, term);
        }
        return value.equalsIgnoreCase(term);
    }
}
