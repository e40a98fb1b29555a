/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.content.id;

public final class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public long asLong() {
        return id;
    }
}
