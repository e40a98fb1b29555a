/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import standin.HostStore;

/** A page's draft is content with status draft whose original version id is the page's. */
public class DraftsTransitionHelper {
    private final HostStore store;

    public DraftsTransitionHelper(HostStore store) {
        this.store = store;
    }

    public ContentEntityObject getDraftForPage(AbstractPage page) {
        return store.contents.values().stream()
                .filter(c -> ContentEntityObject.DRAFT.equals(c.getContentStatus()) && Long.valueOf(page.getId()).equals(c.getOriginalVersionId()))
                .findFirst().orElse(null);
    }
}
