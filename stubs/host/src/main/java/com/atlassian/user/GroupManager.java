/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user;

import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.List;

import standin.HostStore;

public class GroupManager {
    private final HostStore store;

    public GroupManager(HostStore store) {
        this.store = store;
    }

    public Pager<Group> getGroups() throws EntityException {
        List<Group> groups = new ArrayList<>();
        synchronized (store.groups) {
            store.groups.keySet().forEach(name -> groups.add(new DefaultGroup(name)));
        }
        return new Pager<>(groups);
    }
}
