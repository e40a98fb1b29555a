/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.List;

public class AuditEvent {
    private final AuditType type;
    private final List<AuditResource> affectedObjects;
    private final List<ChangedValue> changedValues;

    AuditEvent(AuditType type, List<AuditResource> affectedObjects, List<ChangedValue> changedValues) {
        this.type = type;
        this.affectedObjects = affectedObjects;
        this.changedValues = changedValues;
    }

    public static Builder builder(AuditType type) {
        return new Builder(type);
    }

    public AuditType getType() {
        return type;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public static class Builder {
        private final AuditType type;
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<ChangedValue> changedValues = new ArrayList<>();

        Builder(AuditType type) {
            this.type = type;
        }

        public Builder affectedObject(AuditResource resource) {
            affectedObjects.add(resource);
            return this;
        }

        public Builder changedValue(ChangedValue value) {
            changedValues.add(value);
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(type, affectedObjects, changedValues);
        }
    }
}
