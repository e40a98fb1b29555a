/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import standin.Cql;
import standin.HostStore;

public class ContentTypeQuery implements SearchQuery {
    private final List<String> types;

    public ContentTypeQuery(Collection<ContentTypeEnum> types) {
        this.types = types.stream().map(ContentTypeEnum::getRepresentation).collect(Collectors.toList());
    }

    public boolean matches(Object item, HostStore store) {
        return Cql.values(item, "type", store).stream().anyMatch(types::contains);
    }
}
