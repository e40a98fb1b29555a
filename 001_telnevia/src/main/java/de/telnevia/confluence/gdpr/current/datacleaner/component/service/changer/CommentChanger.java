/*
 * Anonymizes the comments of a content object. extractValues returns each non-blank comment body
 * as a separate value. applyNewValues checks every comment against a map from old text to new text
 * and saves only the comments that change. The outer work runs in a SAL transaction, and each
 * comment is processed in its own nested transaction callback. The content id must name an
 * existing object, since its comments are read with no null check.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommentChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(CommentChanger.class);
    private final PageManager pageManager;
    private final CommentManager commentManager;
    private final TransactionTemplate transactionTemplate;

    /**
     * Comment saves skip autowatch, notifications and events and keep the existing last modifier.
     */
    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();


    @Autowired
    public CommentChanger(
            @ComponentImport PageManager pageManager,
            @ComponentImport CommentManager commentManager,
            @ComponentImport TransactionTemplate transactionTemplate
    ) {
        this.pageManager = pageManager;
        this.commentManager = commentManager;
        this.transactionTemplate = transactionTemplate;
    }


    @Override
    public String getType() {
        // Marks the values as free text; the caller matches them against the old-text keys later
        // passed to applyNewValues.
        return "text";
    }

    @Override
    public List<String> extractValues(Long ceoId) {
        return transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = (ContentEntityObject) pageManager.getById(ceoId);
            List<String> resultList = Lists.newArrayList();
            // Only the comments that getComments returns for this object are read; a missing
            // object fails here.
            List<Comment> comments = ceo.getComments();

            for (Comment comment : comments) {
                String commentBody = comment.getBodyAsString();
                // Empty or whitespace-only comment bodies are left out, so the result may be
                // shorter than the list of comments.
                if (StringUtils.isNotBlank(commentBody)) {
                    resultList.add(commentBody);
                }
            }

            return resultList;
        });
    }

    @Override
    public void applyNewValues(Long ceoId, Map<String, String> oldNewValuesMap) {
        transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = (ContentEntityObject) pageManager.getById(ceoId);
            List<Comment> comments = ceo.getComments();

            for (Comment comment : comments) {
                // Each comment runs in its own callback, inside the outer transaction.
                transactionTemplate.execute(() -> {
                    // The comment is loaded again by id, and its changes are made on that loaded
                    // object.
                    final Comment changedComment = commentManager.getComment(comment.getId());
                    // Records whether any pair matched, so a comment with no matches is never
                    // saved.
                    boolean isCommentChanged = false;
                    for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                        String commentBody = changedComment.getBodyAsString();
                        // The key must equal the whole body, as extractValues returns whole bodies,
                        // and the body is read again for each pair.
                        if (commentBody.equals(entry.getKey())) {
                            changedComment.setBodyAsString(entry.getValue());
                            isCommentChanged = true;
                        }
                    }

                    if (isCommentChanged) {
                        // Saved once per comment, after all pairs have been checked.
                        commentManager.saveContentEntity(changedComment, SAVE_CONTEXT);
                    }
                    return true;
                });
            }
            // The transaction callback must return a value; the result is not used.
            return true;
        });



    }
}
