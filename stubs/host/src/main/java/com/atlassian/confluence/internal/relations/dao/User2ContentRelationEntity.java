/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.internal.relations.dao;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

/** A relation of a user to content, e.g. "collaborator" (edited it) or "touched". */
public class User2ContentRelationEntity {
    private final ConfluenceUser sourceContent;
    private final ContentEntityObject targetContent;
    private final String relationName;

    public User2ContentRelationEntity(ConfluenceUser sourceContent, ContentEntityObject targetContent, String relationName) {
        this.sourceContent = sourceContent;
        this.targetContent = targetContent;
        this.relationName = relationName;
    }

    public ConfluenceUser getSourceContent() {
        return sourceContent;
    }

    public ContentEntityObject getTargetContent() {
        return targetContent;
    }

    public String getRelationName() {
        return relationName;
    }
}
