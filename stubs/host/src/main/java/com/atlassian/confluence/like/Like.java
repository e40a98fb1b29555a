/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.like;

/** A user's like of content. */
public class Like {
    private final long contentId;
    private final String username;

    public Like(long contentId, String username) {
        this.contentId = contentId;
        this.username = username;
    }

    public long getContentId() {
        return contentId;
    }

    public String getUsername() {
        return username;
    }
}
