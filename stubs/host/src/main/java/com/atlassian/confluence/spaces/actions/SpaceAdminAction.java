/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/** An action on the space of the request's "key", for those who administer it. */
public class SpaceAdminAction extends ConfluenceActionSupport {
    protected SpaceManager spaceManager;
    protected PermissionManager permissionManager;
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Space getSpace() {
        return spaceManager.getSpace(key);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
    }
}
