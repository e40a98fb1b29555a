/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.api;

import com.atlassian.audit.api.util.pagination.Page;
import com.atlassian.audit.api.util.pagination.PageRequest;
import com.atlassian.audit.entity.AuditEntity;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import standin.HostStore;

/** Searches the recorded audit events (HostStore.audit), newest first. */
public class AuditSearchService {
    private final HostStore store;

    public AuditSearchService(HostStore store) {
        this.store = store;
    }

    public Page<AuditEntity, AuditEntityCursor> findBy(AuditQuery query, PageRequest<AuditEntityCursor> request) {
        List<AuditEntity> found;
        synchronized (store.audit) {
            // Only the query's from and to bounds are applied in this stub; the host's search also
            // filters by the query's other criteria, which are ignored here.
            found = store.audit.stream().map(AuditEntity.class::cast)
                    .filter(e -> (query.getFrom() == null || !e.getTimestamp().isBefore(query.getFrom())) && (query.getTo() == null || !e.getTimestamp().isAfter(query.getTo())))
                    .sorted(Comparator.comparing(AuditEntity::getTimestamp).reversed()).collect(Collectors.toList());
        }
        int end = Math.min(request.getOffset() + request.getLimit(), found.size());
        List<AuditEntity> values = found.subList(Math.min(request.getOffset(), end), end);
        return new Page<>(values, end < found.size() ? new PageRequest.Builder<AuditEntityCursor>().offset(end).limit(request.getLimit()).build() : null);
    }
}
