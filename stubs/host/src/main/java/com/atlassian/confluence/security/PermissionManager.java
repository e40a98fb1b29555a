/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import standin.HostStore;

/** This host keeps no space or page permissions: every active user may edit, a space's creator administers it, and administrators may do all. */
public class PermissionManager {
    private final HostStore store;

    public PermissionManager(HostStore store) {
        this.store = store;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        return user != null && store.isAdmin(user.getName()) || hasPermissionNoExemptions(user, permission, target);
    }

    public boolean hasPermissionNoExemptions(User user, Permission permission, Object target) {
        if (user == null || store.user(user.getName()) == null || store.deactivated.contains(user.getName().toLowerCase())) {
            return false;
        }
        return permission != Permission.ADMINISTER || target instanceof Space && user.equals(((Space) target).getCreator());
    }
}
