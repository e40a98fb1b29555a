/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user.persistence.dao.compatibility;

import com.atlassian.confluence.user.ConfluenceUser;

import standin.Host;

public final class FindUserHelper {
    private FindUserHelper() {
    }

    public static ConfluenceUser getUserByUsername(String name) {
        return Host.current().getStore().user(name);
    }
}
