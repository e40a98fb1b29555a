/*
 * Reads and rewrites the creators of the comments on one piece of content, identified by its id.
 * extractValues collects the distinct user keys of the comment creators. applyNewValues takes a
 * map from old user key to new user key and reassigns each matching comment's creator. Both run
 * inside the shared TransactionTemplate. Saves go through one save context built for each
 * instance.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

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

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DCCommentAuthorChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(DCCommentAuthorChanger.class);

    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final CommentManager commentManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    /**
     * Built in the instance initializer below, which runs before the constructor body, so it is
     * ready for every call. Saving with it suppresses autowatch, notifications and events and
     * leaves the last modifier unchanged, so reassigning an author is not recorded as an edit by
     * the user running the change.
     */
    private final SaveContext SAVE_CONTEXT;

    {
        DefaultSaveContext.Builder saveContextBuilder = DefaultSaveContext.builder();
        saveContextBuilder.suppressAutowatch(true);
        saveContextBuilder.suppressNotifications(true);
        saveContextBuilder.suppressEvents(true);
        saveContextBuilder.updateLastModifier(false);
        SAVE_CONTEXT = saveContextBuilder.build();
    }

    @Autowired
    public DCCommentAuthorChanger(final PageManager pageManager,
                                  final CommentManager commentManager,
                                  final UserAccessor userAccessor,
                                  final TransactionTemplate transactionTemplate) {
        this.commentManager = commentManager;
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

            // A set, so a user who wrote several comments is reported once; the returned list
            // therefore has no defined order.
            HashSet<String> resultList = new HashSet<>();
            final List<Comment> comments = ceo.getComments();
            for (Comment comment : comments) {
                final ConfluenceUser confluenceUser = comment.getCreator();
                // Comments without a creator are skipped rather than failing on getKey.
                if (confluenceUser != null) {
                    resultList.add(confluenceUser.getKey().toString());
                }
            }
            return Lists.newArrayList(resultList);
        });
    }

    @Override
    public void applyNewValues(final Long pageId, final Map<String, String> oldNewValuesMap) {
        transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = pageManager.getById(pageId);

            final List<Comment> comments = ceo.getComments();
            for (Comment comment : comments) {
                // Each comment gets its own nested callback and is fetched again by id from the
                // comment manager. The creator is then read and changed on the same instance that
                // manager saves.
                transactionTemplate.execute(() -> {
                    final Comment changedComment = commentManager.getComment(comment.getId());
                    // A missing creator maps to the empty string, which the blank check below then
                    // skips.
                    final String authorKey = changedComment.getCreator() != null ? changedComment.getCreator().getKey().toString() : "";
                    if (StringUtils.isNotBlank(authorKey)) {
                        for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                            // Keys are matched by exact string equality, and map keys are unique,
                            // so at most one entry rewrites a given comment. Example: with {"k1"
                            // -> "k2"}, a comment created by k1 is given the user with key k2 and
                            // saved.
                            if (authorKey.equals(entry.getKey())) {
                                final ConfluenceUser sourceAuthor = userAccessor.getUserByKey(new UserKey(entry.getValue()));
                                changedComment.setCreator(sourceAuthor);
                                commentManager.saveContentEntity(changedComment, SAVE_CONTEXT);
                            }
                        }
                    }
                    return true;
                });
            }
            return true;
        });
    }
}
