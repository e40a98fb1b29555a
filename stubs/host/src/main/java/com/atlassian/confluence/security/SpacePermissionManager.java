/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.security;

import com.atlassian.audit.api.AuditService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.impl.DefaultGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import standin.HostStore;
import standin.PermissionAudit;

/** Space permissions (those of a space, or the global ones for no space); removals are audited. */
public class SpacePermissionManager {
    private final HostStore store;
    private final AuditService audit;

    public SpacePermissionManager(HostStore store, AuditService audit) {
        this.store = store;
        this.audit = audit;
    }

    private List<SpacePermission> permissions(Space space) {
        synchronized (store.globalPermissions) {
            return new ArrayList<>(space == null ? store.globalPermissions.stream().map(SpacePermission.class::cast).collect(Collectors.toList()) : space.getPermissions());
        }
    }

    public Collection<User> getUsersWithPermissions(Space space) {
        return permissions(space).stream().map(SpacePermission::getUserSubject).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    public Collection<Group> getGroupsWithPermissions(Space space) {
        return permissions(space).stream().map(SpacePermission::getGroup).filter(Objects::nonNull).distinct().map(DefaultGroup::new).collect(Collectors.toList());
    }

    public boolean groupHasPermission(String type, Space space, String group) {
        return permissions(space).stream().anyMatch(p -> p.getType().equals(type) && Objects.equals(p.getGroup(), group));
    }

    /** Whether the user has the permission in the space, directly or through a group. */
    public boolean hasPermission(String type, Space space, User user) {
        return user != null && permissions(space).stream().anyMatch(p -> p.getType().equals(type)
                && (p.isUserPermission() ? p.getUserSubject().equals(user) : store.isMember(p.getGroup(), user.getName())));
    }

    public List<SpacePermission> getGlobalPermissions() {
        return permissions(null);
    }

    public void removePermission(SpacePermission permission) {
        Space space = permission.getSpace();
        if (space == null) {
            store.globalPermissions.remove(permission);
        } else {
            space.removePermission(permission);
        }
        PermissionAudit.record(audit, space == null ? "Global permission" : "Space permission", false, permission.getType(), space,
                null, permission.getUserSubject(), permission.getGroup());
    }
}
