/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user;

import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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

    /** The groups the user is a member of. */
    public Pager<Group> getGroups(User user) throws EntityException {
        return new Pager<>(store.groupsOf(user.getName()).stream().map(DefaultGroup::new).collect(Collectors.toList()));
    }

    /** The group of this name, or null. */
    public Group getGroup(String name) throws EntityException {
        return store.groups.containsKey(name) ? new DefaultGroup(name) : null;
    }

    public Pager<String> getMemberNames(Group group) throws EntityException {
        synchronized (store.groups.get(group.getName())) {
            return new Pager<>(new ArrayList<>(store.groups.get(group.getName())));
        }
    }

    public void addMembership(Group group, User user) throws EntityException {
        store.addMember(group.getName(), user.getName());
    }

    public void removeMembership(Group group, User user) throws EntityException {
        store.groups.get(group.getName()).remove(user.getName().toLowerCase());
    }
}
