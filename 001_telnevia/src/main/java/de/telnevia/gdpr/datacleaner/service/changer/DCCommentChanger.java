/*
 * Exposes the bodies of the comments on one piece of content as text values and rewrites the
 * comments that contain them. extractValues reads every comment inside a transaction and returns
 * each non-blank body whole. applyNewValues later receives a map from such values to replacement
 * text. It reloads each comment by id in its own nested transaction and saves the comment only
 * when a key text equals its whole body. Every save goes through one shared save context.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DCCommentChanger extends DCConfluenceFieldChanger {

    @ComponentImport
    private final CommentManager commentManager;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    /**
     * Save options shared by every comment save: no autowatch, notifications or events, and the
     * last modifier is left as it was.
     */
    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();

    public DCCommentChanger(@ComponentImport PageManager pageManager, CommentManager commentManager, TransactionTemplate transactionTemplate) {
        super(pageManager, "comment");
        this.commentManager = commentManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String getType() {
        return ChangerType.TEXT;
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);
            List<DCIFieldChangerValue> resultList = Lists.newArrayList();

            List<Comment> comments = ceo.getComments();
            for (Comment comment : comments) {
                String commentBody = comment.getBodyAsString();
                // Blank bodies are skipped, so content whose comments are all blank yields an
                // empty list.
                if(StringUtils.isNotBlank(commentBody)){
                    resultList.add(new DCFieldChangerValue(commentBody));
                }
            }
            return resultList;
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);
            List<Comment> comments = ceo.getComments();
            for (Comment comment : comments) {
                // Each comment runs in its own nested template call and is reloaded by id through
                // the comment manager before it is checked and saved.
                transactionTemplate.execute(() -> {
                    Comment changedComment = commentManager.getComment(comment.getId());
                    boolean isCommentChanged = false;
                    for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                        // The body is read again for every entry, so after one replacement the
                        // later entries are matched against the new body.
                        String commentBody = changedComment.getBodyAsString();
                        if (commentBody.equals(entry.getKey().getValue())) {
                            // A match requires the key to equal the whole body, which is then
                            // replaced with the new value: body 'Alice' with entry 'Alice' -> 'User 1'
                            // becomes 'User 1'.
                            changedComment.setBodyAsString(entry.getValue());
                            isCommentChanged = true;
                        }
                    }
                    // Comments that no entry matched are not saved.
                    if (isCommentChanged) {
                        commentManager.saveContentEntity(changedComment, SAVE_CONTEXT);
                    }
                    return true;
                });
            }
            return true;
        });
    }
}
