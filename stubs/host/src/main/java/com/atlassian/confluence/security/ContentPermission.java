/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

/** A View or Edit restriction of content to a user or group. */
public class ContentPermission extends ConfluenceEntityObject {
    private final String type;
    private final ConfluenceUser userSubject;
    private final String groupName;
    private ContentPermissionSet owningSet;

    private ContentPermission(String type, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user, null);
    }

    public static ContentPermission createGroupPermission(String type, String group) {
        return new ContentPermission(type, null, group);
    }

    public String getType() {
        return type;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroupName() {
        return groupName;
    }

    public ContentPermissionSet getOwningSet() {
        return owningSet;
    }

    public void setOwningSet(ContentPermissionSet owningSet) {
        this.owningSet = owningSet;
    }
}
