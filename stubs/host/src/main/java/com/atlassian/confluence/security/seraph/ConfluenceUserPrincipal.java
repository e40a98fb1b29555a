/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.security.seraph;

import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;
import java.security.Principal;

public class ConfluenceUserPrincipal implements Principal, Serializable {
    private final String name;

    public ConfluenceUserPrincipal(ConfluenceUser user) {
        this.name = user == null ? null : user.getName();
    }

    public String getName() {
        return name;
    }
}
