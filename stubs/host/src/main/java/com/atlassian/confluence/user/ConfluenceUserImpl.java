/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.UUID;

public class ConfluenceUserImpl implements ConfluenceUser {
    private String name;
    private String fullName;
    private String email;
    private UserKey key;

    public ConfluenceUserImpl() {
    }

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.key = new UserKey(UUID.nameUUIDFromBytes(String.valueOf(name).getBytes()).toString().replace("-", ""));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UserKey getKey() {
        return key;
    }

    public void setKey(UserKey key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && key != null && key.equals(((ConfluenceUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
