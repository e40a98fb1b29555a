/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/** A permission (VIEWSPACE, EDITSPACE, SETSPACEPERMISSIONS ...) of a user or group in a space; global without a space. */
public class SpacePermission extends ConfluenceEntityObject {
    private final String type;
    private Space space;
    private final ConfluenceUser userSubject;
    private final String group;

    private SpacePermission(String type, Space space, ConfluenceUser userSubject, String group) {
        this.type = type;
        this.space = space;
        this.userSubject = userSubject;
        this.group = group;
    }

    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
        return new SpacePermission(type, space, user, null);
    }

    public static SpacePermission createGroupSpacePermission(String type, Space space, String group) {
        return new SpacePermission(type, space, null, group);
    }

    public String getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroup() {
        return group;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }
}
