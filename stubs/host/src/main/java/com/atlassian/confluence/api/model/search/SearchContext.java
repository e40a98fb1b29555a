/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.search;

public final class SearchContext {
    public static final SearchContext EMPTY = new SearchContext();

    private SearchContext() {
    }
}
