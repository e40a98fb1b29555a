/*
 * Reassigns comments on a page from one user to another, as creator and last modifier. isAffected
 * reloads the page in a transaction and stops at the first comment created or last modified by the
 * user. changeIssues goes over the comments of the passed entity and skips unaffected ones. It
 * updates each of the rest in its own transaction through CommentManager. Per-comment outcomes are
 * collected as comma-separated id strings in a ContentChangerResult, and progress messages are
 * written along the way.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommentAuthorChanger extends BasicContentChanger {
    /**
     * Reported as the changer name in every result this class builds.
     */
    private final static String NAME = "changeCommentAuthor";
    public static final String GROUP = "page";
    private CommentManager commentManager;
    private PageManager pageManager;
    /**
     * Held separately from the base class's private copy of the same template.
     */
    private TransactionTemplate transactionTemplate;

    @Autowired
    public CommentAuthorChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                 @ComponentImport PageManager pageManager,
                                 @ComponentImport CommentManager commentManager,
                                 @ComponentImport TransactionTemplate transactionTemplate)
    {
        super(pluginSettingsFactory, transactionTemplate);
        this.pageManager = pageManager;
        this.commentManager = commentManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public boolean isAffected(EntityObject content, ConfluenceUser user) {
        return transactionTemplate.execute(() -> {
            // A page that cannot be loaded makes the next line throw outside the try below,
            // because that try only guards the per-comment check.
            ContentEntityObject issue = pageManager.getById(content.getId());
            List<Comment> comments = issue.getComments();
            for (Comment comment : comments) {
                try {
                    // An exception from one comment is printed, and the loop moves on to the next
                    // comment instead of ending the check.
                    if (isAffectedComment(comment, user)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        });
    }

    private boolean isAffectedComment(Comment comment, ConfluenceUser user) {
        // Creator and last modifier must both be non-null for a comment to count. Otherwise it is
        // treated as unaffected.
        if (comment != null && comment.getCreator() != null && comment.getLastModifier() != null) {
            if (comment.getCreator().equals(user) || comment.getLastModifier().equals(user)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        setJobMessage(currentJobId, "Updating comments author...");
        String changesTotal = "";
        String changesSuccess = "";
        String changesFail = "";

        // Comments are read from the passed entity without a transaction, and each update below
        // reloads the comment by id.
        final List<Comment> comments = ((ContentEntityObject) issue).getComments();
        final int commentSize = comments.size();
        for (Comment comment : comments) {
            if (!isAffectedComment(comment, sourceUser)) {
                continue;
            }
            // Ids gain a trailing ", ", so comments 11 and 12 give "11, 12, ".
            changesTotal += comment.getId() + ", ";

            boolean transactionResult = transactionTemplate.execute(() ->
            {
                // This progress message is written inside the comment's transaction. The position
                // is zero-based, so the first of four comments reads "(0 of 4)".
                setJobMessage(currentJobId, "Updating author for comment " + comment.getId() + "(" + comments.indexOf(comment) + " of " + commentSize  + ")");

                try {
                    Comment entity = commentManager.getComment(comment.getId());

                    // Creator and last modifier are replaced independently, so only the roles the
                    // source user actually holds change.
                    if (entity.getCreator().equals(sourceUser)) {
                        entity.setCreator(targetUser);
                    }
                    if (entity.getLastModifier().equals(sourceUser)) {
                        entity.setLastModifier(targetUser);
                    }
                    // The comment itself is saved, with the last modifier left as set above and
                    // with autowatch and notifications suppressed.
                    commentManager.saveContentEntity(entity, DefaultSaveContext.builder()
                            .updateLastModifier(false)
                            .suppressAutowatch(true)
                            .suppressNotifications(true)
                            .build());
                    return true;
                } catch (Exception e) {
                    // Any failure, for example a comment that cannot be reloaded, is printed and
                    // returns false, so the id lands in the failure list.
                    e.printStackTrace();
                }
                return false;
            });

            if (transactionResult) {
                changesSuccess += comment.getId() + ", ";
            } else {
                changesFail += comment.getId() + ", ";
            }
        }
        return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
    }

    @Override
    public String getChangerName() {
        return NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }

}
