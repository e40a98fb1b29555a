/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

import com.atlassian.sal.api.user.UserKey;

/** A reference to a user in storage format (ri:user ri:userkey=...). */
public final class UserResourceIdentifier {
    private final UserKey userKey;

    private UserResourceIdentifier(UserKey userKey) {
        this.userKey = userKey;
    }

    public static UserResourceIdentifier create(UserKey userKey) {
        return new UserResourceIdentifier(userKey);
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
