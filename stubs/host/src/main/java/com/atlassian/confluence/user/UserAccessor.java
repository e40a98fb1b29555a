/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.opensymphony.module.propertyset.PropertySet;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.security.password.Credential;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.FullNameTermQuery;
import com.atlassian.user.search.query.MultiTermBooleanQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.TermQuery;
import com.atlassian.user.search.query.UserNameTermQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import standin.HostStore;

public class UserAccessor {
    protected final HostStore store;

    public UserAccessor(HostStore store) {
        this.store = store;
    }

    public ConfluenceUser getUserByName(String name) {
        return store.user(name);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return store.user(key);
    }

    public List<User> findUsersAsList(Query query) throws EntityException {
        return store.allUsers().stream().filter(u -> matches(query, u)).collect(Collectors.toList());
    }

    private boolean matches(Query query, ConfluenceUser user) {
        if (query instanceof MultiTermBooleanQuery) {
            MultiTermBooleanQuery bool = (MultiTermBooleanQuery) query;
            return bool.isConjunction()
                    ? bool.getQueries().stream().allMatch(q -> matches(q, user))
                    : bool.getQueries().stream().anyMatch(q -> matches(q, user));
        }
        if (query instanceof UserNameTermQuery) {
            return ((TermQuery) query).matches(user.getName());
        }
        if (query instanceof FullNameTermQuery) {
            return ((TermQuery) query).matches(user.getFullName());
        }
        // Any other query type, such as an email term query, matches no user in this stub, whereas
        // Confluence's own user search also answers those queries.
        return false;
    }

    public List<Group> getGroupsAsList() {
        synchronized (store.groups) {
            return store.groups.keySet().stream().map(DefaultGroup::new).collect(Collectors.toList());
        }
    }

    public Group getGroup(String name) {
        return name != null && store.groups.containsKey(name) ? new DefaultGroup(name) : null;
    }

    public boolean hasMembership(String groupName, String userName) {
        return store.isMember(groupName, userName);
    }

    public boolean hasMembership(Group group, User user) {
        return group != null && user != null && store.isMember(group.getName(), user.getName());
    }

    public List<String> getGroupNamesForUserName(String userName) {
        return new ArrayList<>(store.groupsOf(userName));
    }

    public Pager<User> getUsers() {
        return new Pager<>(new ArrayList<>(store.allUsers()));
    }

    public PropertySet getPropertySet(ConfluenceUser user) {
        return new PropertySet(store.userProperties.computeIfAbsent(user.getName(), name -> new ConcurrentHashMap<>()));
    }

    public UserPreferences getUserPreferences(ConfluenceUser user) {
        return new UserPreferences(getPropertySet(user));
    }

    public ConfluenceUser createUser(User user, Credential credential) {
        return store.addUser(user.getName(), user.getFullName(), user.getEmail(), credential.getCredential());
    }

    /** A deactivated user can no longer sign in. */
    public void deactivateUser(User user) {
        store.deactivated.add(user.getName().toLowerCase());
    }

    public List<ConfluenceUser> getMembers(Group group) {
        synchronized (store.groups) {
            return store.groups.getOrDefault(group.getName(), Set.of()).stream().map(store::user).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    /** The stand-in keeps no uploaded pictures, so every user has the default one. */
    public ProfilePictureInfo getUserProfilePicture(User user) {
        return new ProfilePictureInfo("/images/icons/profilepics/default.svg");
    }
}
