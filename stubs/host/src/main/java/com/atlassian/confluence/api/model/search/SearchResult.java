/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.search;

/** A search hit: the content or space it found. */
public class SearchResult {
    private final Object entity;

    public SearchResult(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
