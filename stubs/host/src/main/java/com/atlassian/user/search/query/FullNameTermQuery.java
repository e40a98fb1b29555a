/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.search.query;

public class FullNameTermQuery extends TermQuery {
    public FullNameTermQuery(String term) {
        super(term);
    }

    public FullNameTermQuery(String term, String matchingRule) {
        super(term, matchingRule);
    }
}
