/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.user;

import java.io.Serializable;
import java.util.Objects;

public final class UserKey implements Serializable {
    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey, "userKey");
    }

    public static UserKey fromLong(long id) {
        return new UserKey(String.valueOf(id));
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public String toString() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).userKey.equals(userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }
}
