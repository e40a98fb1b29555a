/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.api.util.pagination;

import java.util.List;
import java.util.Optional;

public class Page<E, C> {
    private final List<E> values;
    private final PageRequest<C> nextPageRequest;

    public Page(List<E> values, PageRequest<C> nextPageRequest) {
        this.values = values;
        this.nextPageRequest = nextPageRequest;
    }

    public List<E> getValues() {
        return values;
    }

    public Optional<PageRequest<C>> getNextPageRequest() {
        return Optional.ofNullable(nextPageRequest);
    }
}
