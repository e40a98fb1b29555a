/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.List;

public class SearchPageResponse<T> extends PageResponse<T> {
    public SearchPageResponse(List<T> results) {
        super(results);
    }
}
