/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.search;

public final class SearchOptions {
    private SearchOptions() {
    }

    public static SearchOptions buildDefault() {
        return new SearchOptions();
    }
}
