/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import standin.HostStore;

public class PageManager {
    protected final HostStore store;

    public PageManager(HostStore store) {
        this.store = store;
    }

    public Page getPage(long id) {
        ContentEntityObject content = store.content(id);
        return content instanceof Page ? (Page) content : null;
    }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject content = store.content(id);
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    public ContentEntityObject getById(long id) {
        return store.content(id);
    }
}
