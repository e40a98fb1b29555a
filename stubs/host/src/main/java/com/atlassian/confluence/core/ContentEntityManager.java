/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

import standin.HostStore;

public class ContentEntityManager {
    private final HostStore store;

    public ContentEntityManager(HostStore store) {
        this.store = store;
    }

    public ContentEntityObject getById(long id) {
        return store.content(id);
    }

    public ContentEntityObject getPreviousVersion(ContentEntityObject content) {
        return store.previousVersion(content);
    }
}
