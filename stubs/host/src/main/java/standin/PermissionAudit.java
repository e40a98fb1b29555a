/* Stand-in host core (stubs/): records permission changes in the audit log the way the host does. */
package standin;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A record of category "Permissions" and an action such as "Space permission added", with the space,
 * content, user (id = user key) and group (id = name) it touches as affected objects and the
 * permission type as the changed value "Type" (to it when added, from it when removed).
 */
public final class PermissionAudit {
    private PermissionAudit() {
    }

    public static void record(AuditService audit, String action, boolean added, String type, Space space,
                              ContentEntityObject content, ConfluenceUser user, String group) {
        AuditEvent.Builder event = AuditEvent.builder(AuditType.fromI18nKeys(CoverageArea.PERMISSIONS, CoverageLevel.BASE,
                "Permissions", action + (added ? " added" : " removed")).build());
        if (space != null) {
            event.affectedObject(AuditResource.builder(space.getName(), "Space").id(String.valueOf(space.getId())).build());
        }
        if (content != null) {
            event.affectedObject(AuditResource.builder(content.getTitle(), content instanceof BlogPost ? "Blog post" : "Page").id(content.getIdAsString()).build());
        }
        if (user != null) {
            event.affectedObject(AuditResource.builder(user.getName(), "User").id(user.getKey().getStringValue()).build());
        }
        if (group != null) {
            event.affectedObject(AuditResource.builder(group, "Group").id(group).build());
        }
        audit.audit(event.changedValue(new ChangedValue.Builder("Type").from(added ? null : type).to(added ? type : null).build()).build());
    }
}
