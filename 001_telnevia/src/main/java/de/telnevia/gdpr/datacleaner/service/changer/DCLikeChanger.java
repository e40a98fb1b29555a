/*
 * Reads and reassigns the likes on one piece of content. extractValues resolves each like's user
 * name to a user and returns the distinct user keys. applyNewValues receives a map from old user
 * key to a replacement user key. For every like whose user key matches an entry, it removes that
 * user's like and adds one for the replacement. Likes whose user name resolves to no user are
 * skipped in both methods.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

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
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DCLikeChanger extends DCConfluenceFieldChanger {

    @ComponentImport
    private final LikeManager likeManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    public DCLikeChanger(LikeManager likeManager, UserAccessor userAccessor, TransactionTemplate transactionTemplate, @ComponentImport PageManager pageManager) {
        super(pageManager, "like");
        this.likeManager = likeManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String getType() {
        return ChangerType.USER;
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);
            List<DCIFieldChangerValue> resultList = Lists.newArrayList();

            List<Like> likes = likeManager.getLikes(ceo);
            for (Like like : likes) {
                // A like stores a user name, so the user is resolved by name; a name with no user
                // behind it contributes nothing.
                ConfluenceUser confluenceUser = userAccessor.getUserByName(like.getUsername());
                if (confluenceUser != null) {
                    // Does value already exist?
                    if (resultList.stream().noneMatch(fcv -> fcv.getValue().equals(confluenceUser.getKey().toString()))) {
                        // Reached only for the first like of a given key, so the list keeps
                        // first-seen order without repeats; the check scans the whole list each
                        // time.
                        resultList.add(new DCFieldChangerValue(confluenceUser.getKey().toString()));
                    }
                }
            }
            return resultList;
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);
            List<Like> likes = likeManager.getLikes(ceo);
            for (Like like : likes) {
                ConfluenceUser target = userAccessor.getUserByName(like.getUsername());
                if (target != null) {
                    for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                        // Keys are compared exactly, with case kept.
                        if (target.getKey().toString().equals(entry.getKey().getValue())) {
                            likeManager.removeLike(ceo, target);
                            // The map value is resolved as a user key, like the map key. The old
                            // like is removed before the new one is added.
                            ConfluenceUser source = userAccessor.getUserByKey(new UserKey(entry.getValue()));
                            likeManager.addLike(ceo, source);
                        }
                    }
                }
            }
            return true;
        });
    }
}
