/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.Cql;
import standin.HostStore;

public class SpaceManager {
    protected final HostStore store;

    public SpaceManager(HostStore store) {
        this.store = store;
    }

    public Space getSpace(String key) {
        return store.space(key);
    }

    public List<Space> getAllSpaces() {
        synchronized (store.spaces) {
            return new ArrayList<>(store.spaces.values());
        }
    }

    public Space getSpace(long id) {
        return getAllSpaces().stream().filter(s -> s.getId() == id).findFirst().orElse(null);
    }

    /** The stand-in keeps no archived spaces. */
    public List<String> getAllSpaceKeys(SpaceStatus status) {
        return status == SpaceStatus.CURRENT ? getAllSpaces().stream().map(Space::getKey).collect(Collectors.toList()) : List.of();
    }

    /** The user's personal space, whose key is ~ and the user name. */
    public Space getPersonalSpace(ConfluenceUser user) {
        return user == null ? null : store.space("~" + user.getName());
    }

    /** The users with the space administration permission, directly or through a group. */
    public List<User> getSpaceAdmins(Space space) {
        return store.allUsers().stream().filter(u -> space.getPermissions().stream().anyMatch(p -> "SETSPACEPERMISSIONS".equals(p.getType())
                && (p.isUserPermission() ? p.getUserSubject().equals(u) : store.isMember(p.getGroup(), u.getName())))).collect(Collectors.toList());
    }

    public void saveSpace(Space space) {
        store.spaces.put(space.getKey(), space);
    }

    /** Removes the space with all its content. */
    public void removeSpace(Space space) {
        store.spaces.remove(space.getKey());
        store.contents.values().removeIf(c -> space.equals(Cql.spaceOf(c)) || c instanceof SpaceDescription && space.equals(((SpaceDescription) c).getSpace()));
    }
}
