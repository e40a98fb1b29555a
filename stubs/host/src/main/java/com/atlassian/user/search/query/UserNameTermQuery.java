/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.search.query;

public class UserNameTermQuery extends TermQuery {
    public UserNameTermQuery(String term) {
        super(term);
    }

    public UserNameTermQuery(String term, String matchingRule) {
        super(term, matchingRule);
    }
}
