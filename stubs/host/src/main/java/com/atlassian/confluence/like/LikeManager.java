/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.List;
import java.util.stream.Collectors;

import standin.HostStore;

public class LikeManager {
    private final HostStore store;

    public LikeManager(HostStore store) {
        this.store = store;
    }

    public List<Like> getLikes(ContentEntityObject content) {
        synchronized (store.likes) {
            return store.likes.stream().map(Like.class::cast).filter(l -> l.getContentId() == content.getId()).collect(Collectors.toList());
        }
    }

    /** A user likes content once; liking again gives the like there is. */
    public Like addLike(ContentEntityObject content, User user) {
        synchronized (store.likes) {
            return getLikes(content).stream().filter(l -> l.getUsername().equals(user.getName())).findFirst().orElseGet(() -> {
                Like like = new Like(content.getId(), user.getName());
                store.likes.add(like);
                return like;
            });
        }
    }

    public void removeLike(ContentEntityObject content, User user) {
        store.likes.removeIf(l -> ((Like) l).getContentId() == content.getId() && ((Like) l).getUsername().equals(user.getName()));
    }
}
