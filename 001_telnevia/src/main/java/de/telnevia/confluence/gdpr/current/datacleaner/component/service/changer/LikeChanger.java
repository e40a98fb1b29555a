/*
 * Reads and reassigns the likes on one piece of content. Likes carry a username, so both methods
 * first resolve each like to a user through the UserAccessor and then work with that user's key.
 * extractValues returns the distinct keys of the users who liked the content. applyNewValues takes
 * a map from old user key to replacement and moves each matching like to the replacement user, all
 * inside one TransactionTemplate callback.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LikeChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(LikeChanger.class);

    @ComponentImport
    private final LikeManager likeManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final PageManager pageManager;

    @Autowired
    public LikeChanger(final LikeManager likeManager,
                       final UserAccessor userAccessor,
                       final TransactionTemplate transactionTemplate,
                       final PageManager pageManager) {
        this.likeManager = likeManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
        this.pageManager = pageManager;
    }

    @Override
    public String getType() {
        return "user";
    }

    @Override
    public List<String> extractValues(final Long ceoId) {
        return transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = pageManager.getById(ceoId);

            final List<String> resultList = Lists.newArrayList();
            final List<Like> likes = likeManager.getLikes(ceo);
            for (Like like : likes) {
                final ConfluenceUser confluenceUser = userAccessor.getUserByName(like.getUsername());
                // Likes whose username no longer resolves to a user are dropped. The contains
                // check keeps each key once and preserves the order in which the likes were
                // returned. It is a linear search, so the loop is quadratic in the number of
                // likers.
                if (confluenceUser != null && !resultList.contains(confluenceUser.getKey().toString())) {
                    resultList.add(confluenceUser.getKey().toString());
                }
            }

            return resultList;
        });
    }

    @Override
    public void applyNewValues(final Long ceoId, final Map<String, String> oldNewValuesMap) {
        transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = pageManager.getById(ceoId);

            final List<Like> likes = likeManager.getLikes(ceo);
            for (Like like : likes) {
                final ConfluenceUser target = userAccessor.getUserByName(like.getUsername());
                // Likes whose username resolves to no user are left as they are.
                if (target != null) {
                    for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                        if (target.getKey().toString().equals(entry.getKey())) {
                            // A like is not changed in place: it is removed for the old user and a
                            // new one is added for the replacement. The replacement is looked up
                            // with getUserByKey, so the map value is treated as a user key here.
                            likeManager.removeLike(ceo, target);
                            final ConfluenceUser source = userAccessor.getUserByKey(new UserKey(entry.getValue()));
                            likeManager.addLike(ceo, source);
                        }
                    }
                }
            }

            return true;
        });
    }
}
