/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.api;

import java.time.Instant;

/** Audit records in a time range; an open end is unbounded. */
public class AuditQuery {
    private final Instant from;
    private final Instant to;

    private AuditQuery(Instant from, Instant to) {
        this.from = from;
        this.to = to;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }

    public static class Builder {
        private Instant from;
        private Instant to;

        public Builder from(Instant from) {
            this.from = from;
            return this;
        }

        public Builder to(Instant to) {
            this.to = to;
            return this;
        }

        public AuditQuery build() {
            return new AuditQuery(from, to);
        }
    }
}
