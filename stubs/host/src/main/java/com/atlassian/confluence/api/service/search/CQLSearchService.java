/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.Cql;
import standin.HostStore;

/** Runs CQL over the store's current content (and, for search, its spaces); bad CQL throws ServiceException. */
public class CQLSearchService {
    private final HostStore store;

    public CQLSearchService(HostStore store) {
        this.store = store;
    }

    /**
     * Here the SearchContext and expansions are ignored and each Content carries only its id,
     * unlike Confluence, where the search honours the context and fills in the requested
     * expansions.
     */
    public PageResponse<Content> searchContent(String cql, SearchContext context, PageRequest request, Expansion... expansions) {
        return new PageResponse<>(page(find(cql, false), request).stream().map(CQLSearchService::content).collect(Collectors.toList()));
    }

    public int countContent(String cql) {
        return find(cql, false).size();
    }

    public SearchPageResponse<SearchResult> search(String cql, SearchOptions options, PageRequest request, Expansion... expansions) {
        return new SearchPageResponse<>(page(find(cql, true), request).stream()
                .map(item -> new SearchResult(item instanceof Space ? new com.atlassian.confluence.api.model.content.Space(((Space) item).getKey()) : content(item)))
                .collect(Collectors.toList()));
    }

    private List<Object> find(String cql, boolean withSpaces) {
        Stream<Object> items = Cql.content(store);
        if (withSpaces) {
            synchronized (store.spaces) {
                items = Stream.concat(items, new ArrayList<Object>(store.spaces.values()).stream());
            }
        }
        return new Cql(cql, store).run(items);
    }

    private static Content content(Object item) {
        return new Content(ContentId.of(((ContentEntityObject) item).getId()));
    }

    private static <T> List<T> page(List<T> all, PageRequest request) {
        int start = Math.min(request.getStart(), all.size());
        return all.subList(start, Math.min(start + request.getLimit(), all.size()));
    }
}
