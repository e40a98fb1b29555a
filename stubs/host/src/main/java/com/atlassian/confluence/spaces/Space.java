/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private SpaceDescription description;
    private Page homePage;
    private final List<SpacePermission> permissions = new ArrayList<>();

    public Space() {
    }

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SpaceDescription getDescription() {
        return description;
    }

    public void setDescription(SpaceDescription description) {
        this.description = description;
        if (description != null) {
            description.setSpace(this);
        }
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }

    public List<SpacePermission> getPermissions() {
        return permissions;
    }

    public void addPermission(SpacePermission permission) {
        permissions.add(permission);
        permission.setSpace(this);
    }

    public void removePermission(SpacePermission permission) {
        permissions.remove(permission);
    }

    public String getUrlPath() {
        return "/display/" + key;
    }

    public boolean isPersonal() {
        return key != null && key.startsWith("~");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Space && key != null && key.equals(((Space) o).key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
