/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import standin.Cql;
import standin.HostStore;

/** The trash: content whose status is deleted. */
public class TrashManager {
    protected final HostStore store;

    public TrashManager(HostStore store) {
        this.store = store;
    }

    /** Removes trashed content of the space for good: with its old versions, comments and attachments. */
    public boolean purge(String spaceKey, long contentId) {
        ContentEntityObject content = store.content(contentId);
        if (content == null || !content.isDeleted() || Cql.spaceOf(content) == null || !Cql.spaceOf(content).getKey().equals(spaceKey)) {
            return false;
        }
        remove(content);
        return true;
    }

    private void remove(ContentEntityObject content) {
        content.getComments().forEach(this::remove);
        content.getAttachments().forEach(this::remove);
        store.contents.values().removeIf(c -> c.getLatestVersionId() == content.getId());
        store.labels.remove(content.getId());
        if (content instanceof Page && ((Page) content).getParent() != null) {
            ((Page) content).getParent().getChildren().remove(content);
        }
    }
}
