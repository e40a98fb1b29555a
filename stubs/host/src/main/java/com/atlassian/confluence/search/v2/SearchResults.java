/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2;

public class SearchResults {
    private final int unfilteredResultsCount;

    public SearchResults(int unfilteredResultsCount) {
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
