/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "comment";

    private ContentEntityObject container;
    private Comment parent;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    @Override
    public String getDisplayTitle() {
        return container == null ? "Comment" : "Re: " + container.getTitle();
    }

    @Override
    public String getUrlPath() {
        return container == null ? "" : container.getUrlPath() + "&focusedCommentId=" + getId();
    }
}
