/*
 * Finds and reassigns the authors of comments on a page, as a "user" field changer. extractValues
 * gathers the creator keys from the page's comments. applyNewValues takes a map from old user key
 * to new user key and reloads each comment in a nested transaction callback. Where the creator key
 * matches exactly, it sets the mapped user as creator and saves through CommentManager. The save
 * uses a context that suppresses autowatch, notifications and events and leaves the last modifier
 * unchanged.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DCCommentAuthorChangerNew extends DCConfluenceFieldChanger {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final CommentManager commentManager;
    @ComponentImport
    private final UserAccessor userAccessor;

    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();


    public DCCommentAuthorChangerNew(@ComponentImport PageManager pageManager,
                                     CommentManager commentManager,
                                     UserAccessor userAccessor,
                                     TransactionTemplate transactionTemplate) {
        super(pageManager, "comment-author");
        this.transactionTemplate = transactionTemplate;
        this.commentManager = commentManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public String getType() {
        return "user";
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);
            // A HashSet keeps each value only once, as judged by DCFieldChangerValue equality, so
            // the list order is not defined.
            HashSet<DCIFieldChangerValue> resultList = new HashSet<>();

            List<Comment> comments = ceo.getComments();

            for (Comment comment : comments) {
                ConfluenceUser confluenceUser = comment.getCreator();
                // Comments without a creator add nothing.
                if (confluenceUser != null) {
                    resultList.add(new DCFieldChangerValue(confluenceUser.getKey().toString()));
                }
            }

            return Lists.newArrayList(resultList);
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);

            List<Comment> comments = ceo.getComments();

            for (Comment comment : comments) {
                // Each comment is handled in its own transactionTemplate.execute call, nested
                // inside the outer one.
                transactionTemplate.execute(() -> {
                    // The comment is reloaded by id through CommentManager, and that reloaded
                    // object is the one changed and saved.
                    Comment changedComment = commentManager.getComment(comment.getId());

                    // A comment without a creator gives an empty key, so the isNotBlank check
                    // leaves it untouched.
                    String authorKey = changedComment.getCreator() != null ? changedComment.getCreator().getKey().toString() : "";

                    if (StringUtils.isNotBlank(authorKey)) {
                        for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                            // The match is exact and case-sensitive, unlike the attachment
                            // changer, which ignores case.
                            if (authorKey.equals(entry.getKey().getValue())) {
                                //update comment author
                                ConfluenceUser sourceAuthor = userAccessor.getUserByKey(new UserKey(entry.getValue()));
                                changedComment.setCreator(sourceAuthor);
                                // The comment is saved as soon as a match is found, using the
                                // suppressed SAVE_CONTEXT.
                                commentManager.saveContentEntity(changedComment, SAVE_CONTEXT);
                            }
                        }
                    }
                    // The return value only satisfies the template's callback and is not used.
                    return true;
                });
            }

            return true;
        });
    }


}
