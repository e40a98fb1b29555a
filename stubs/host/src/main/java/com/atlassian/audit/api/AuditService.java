/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditAuthor;
import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.time.Instant;

import standin.HostStore;

/** Records each audit event with the current user as author. */
public class AuditService {
    private final HostStore store;

    public AuditService(HostStore store) {
        this.store = store;
    }

    public void audit(AuditEvent event) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        AuditAuthor author = user == null ? new AuditAuthor("-1", "Anonymous", "user")
                : new AuditAuthor(user.getKey().getStringValue(), user.getName(), "user");
        synchronized (store.audit) {
            store.audit.add(new AuditEntity((long) store.audit.size() + 1, Instant.now(), author, event.getType(),
                    event.getAffectedObjects(), event.getChangedValues()));
        }
    }
}
