/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

public class User {
    private final String username;
    private final String displayName;
    private final UserKey userKey;

    public User(Object profilePicture, String username, String displayName, UserKey userKey) {
        this.username = username;
        this.displayName = displayName;
        this.userKey = userKey;
    }
}
