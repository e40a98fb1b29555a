/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.entity;

import java.time.Instant;
import java.util.List;

/** An audit record as the host keeps it: the event, who did it and when. */
public class AuditEntity {
    private final Long id;
    private final Instant timestamp;
    private final AuditAuthor author;
    private final AuditType auditType;
    private final List<AuditResource> affectedObjects;
    private final List<ChangedValue> changedValues;

    public AuditEntity(Long id, Instant timestamp, AuditAuthor author, AuditType auditType,
                       List<AuditResource> affectedObjects, List<ChangedValue> changedValues) {
        this.id = id;
        this.timestamp = timestamp;
        this.author = author;
        this.auditType = auditType;
        this.affectedObjects = affectedObjects;
        this.changedValues = changedValues;
    }

    public Long getId() {
        return id;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public AuditAuthor getAuthor() {
        return author;
    }

    public AuditType getAuditType() {
        return auditType;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }
}
