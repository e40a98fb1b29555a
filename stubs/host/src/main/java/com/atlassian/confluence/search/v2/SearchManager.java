/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;

import java.util.List;
import java.util.stream.Collectors;

import standin.Cql;
import standin.HostStore;

/** Runs a content search over the store's current content. */
public class SearchManager {
    public enum EntityVersionPolicy {
        LATEST_VERSION, INDEXED_VERSION
    }

    private final HostStore store;

    public SearchManager(HostStore store) {
        this.store = store;
    }

    /**
     * The policy argument is ignored: both values return the store's objects, whereas Confluence
     * loads latest or indexed versions by policy.
     */
    public List<Searchable> searchEntities(ContentSearch search, EntityVersionPolicy policy) throws InvalidSearchException {
        return find(search).stream().skip(search.getStartOffset()).limit(search.getLimit()).map(Searchable.class::cast).collect(Collectors.toList());
    }

    public SearchResults search(ContentSearch search) throws InvalidSearchException {
        return new SearchResults(find(search).size());
    }

    private List<Object> find(ContentSearch search) throws InvalidSearchException {
        if (search == null || search.getQuery() == null) {
            throw new InvalidSearchException("a search needs a query");
        }
        return Cql.content(store).filter(item -> search.getQuery().matches(item, store))
                .sorted(search.getSort() == null ? (a, b) -> 0 : search.getSort().comparator()).collect(Collectors.toList());
    }
}
