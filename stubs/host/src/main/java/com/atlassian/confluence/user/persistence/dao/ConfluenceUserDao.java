/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user.persistence.dao;

import com.atlassian.confluence.user.ConfluenceUser;

import standin.HostStore;

public class ConfluenceUserDao {
    private final HostStore store;

    public ConfluenceUserDao(HostStore store) {
        this.store = store;
    }

    public ConfluenceUser findByUsername(String name) {
        return store.user(name);
    }
}
