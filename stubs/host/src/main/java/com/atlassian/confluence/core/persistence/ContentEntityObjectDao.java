/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core.persistence;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Date;

import standin.HostStore;

public class ContentEntityObjectDao {
    private final HostStore store;

    public ContentEntityObjectDao(HostStore store) {
        this.store = store;
    }

    /** The draft of the content with this id: content with status draft whose original version id is that id. */
    public ContentEntityObject findDraftFor(long contentId) {
        return store.contents.values().stream()
                .filter(c -> ContentEntityObject.DRAFT.equals(c.getContentStatus()) && Long.valueOf(contentId).equals(c.getOriginalVersionId()))
                .findFirst().orElse(null);
    }

    /** Keeps the object and stamps its modification date. */
    public void save(ContentEntityObject content) {
        content.setLastModificationDate(new Date());
        saveRaw(content);
    }

    /** Keeps the object as it is. */
    public void saveRaw(ContentEntityObject content) {
        store.addContent(content);
    }
}
