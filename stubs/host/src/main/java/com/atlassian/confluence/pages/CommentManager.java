/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import standin.HostStore;

public class CommentManager {
    private final HostStore store;

    public CommentManager(HostStore store) {
        this.store = store;
    }

    public Comment getComment(long id) {
        ContentEntityObject content = store.content(id);
        return content instanceof Comment ? (Comment) content : null;
    }

    public Comment getById(long id) {
        return getComment(id);
    }

    /** Keeps the comment (a new one gets an id); the object itself is the stored state. */
    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) {
        store.save(content, saveContext.isUpdateLastModifier());
    }

    /** A new comment by the current user on the content, as a reply when a parent is given. */
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        Comment comment = new Comment();
        comment.setBodyAsString(body);
        comment.setCreator(AuthenticatedUserThreadLocal.get());
        comment.setParent(parent);
        content.addComment(comment);
        return store.addContent(comment);
    }
}
