/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

/** One page of results. */
public class PageResponse<T> {
    private final List<T> results;

    public PageResponse(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }

    public int size() {
        return results.size();
    }
}
