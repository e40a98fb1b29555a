/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.internal.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.TrashManager;

import java.util.List;
import java.util.stream.Collectors;

import standin.HostStore;

public class TrashManagerInternal extends TrashManager {
    public TrashManagerInternal(HostStore store) {
        super(store);
    }

    /** Up to limit trashed pages and blog posts of the space with this id. */
    public List<SpaceContentEntityObject> getTrashedEntities(long spaceId, int limit) {
        return store.current(SpaceContentEntityObject.class).stream()
                .filter(c -> c.isDeleted() && c.getSpace() != null && c.getSpace().getId() == spaceId)
                .limit(limit).collect(Collectors.toList());
    }
}
