/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.user;

import standin.HostStore;

public class UserManager {
    private final HostStore store;

    public UserManager(HostStore store) {
        this.store = store;
    }

    public boolean isSystemAdmin(UserKey userKey) {
        var user = store.user(userKey);
        return user != null && store.isAdmin(user.getName());
    }

    /**
     * Same check as isSystemAdmin here; SAL separates administrators from system administrators.
     */
    public boolean isAdmin(UserKey userKey) {
        return isSystemAdmin(userKey);
    }

    public boolean isUserInGroup(UserKey userKey, String group) {
        var user = store.user(userKey);
        return user != null && store.isMember(group, user.getName());
    }
}
