/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/** A user watching content, or a whole space when there is no content. */
public class Notification {
    private ConfluenceUser receiver;
    private final ContentEntityObject content;
    private final Space space;

    public Notification(ConfluenceUser receiver, ContentEntityObject content, Space space) {
        this.receiver = receiver;
        this.content = content;
        this.space = space;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }

    public void setReceiver(ConfluenceUser receiver) {
        this.receiver = receiver;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public Space getSpace() {
        return space;
    }

    public ContentTypeEnum getType() {
        return content == null ? ContentTypeEnum.SPACE : content instanceof BlogPost ? ContentTypeEnum.BLOG : ContentTypeEnum.PAGE;
    }
}
