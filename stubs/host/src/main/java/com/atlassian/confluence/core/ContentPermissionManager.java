/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

import com.atlassian.audit.api.AuditService;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.Collection;

import standin.Cql;
import standin.PermissionAudit;

/** Adds and removes content restrictions; each change is audited. */
public class ContentPermissionManager {
    private final AuditService audit;

    public ContentPermissionManager(AuditService audit) {
        this.audit = audit;
    }

    public void addContentPermission(ContentPermission permission, ContentEntityObject content) {
        content.contentPermissionSets.computeIfAbsent(permission.getType(), type -> new ContentPermissionSet(type, content)).addContentPermission(permission);
        record(permission, content, true);
    }

    public void removeContentPermission(ContentPermission permission) {
        ContentPermissionSet set = permission.getOwningSet();
        if (set != null) {
            set.removeContentPermission(permission);
            if (set.isEmpty()) {
                set.getOwningContent().contentPermissionSets.remove(set.getType());
            }
            record(permission, set.getOwningContent(), false);
        }
    }

    /** Makes these the content's restrictions of the type: others of the type are removed, new ones added. */
    public void setContentPermissions(Collection<ContentPermission> permissions, ContentEntityObject content, String type) {
        ContentPermissionSet set = content.getContentPermissionSet(type);
        if (set != null) {
            set.getAllExcept(permissions).forEach(this::removeContentPermission);
        }
        permissions.stream().filter(p -> p.getOwningSet() == null).forEach(p -> addContentPermission(p, content));
    }

    private void record(ContentPermission permission, ContentEntityObject content, boolean added) {
        PermissionAudit.record(audit, "Content restriction", added, permission.getType(), Cql.spaceOf(content), content,
                permission.getUserSubject(), permission.getGroupName());
    }
}
