/*
 * Replaces one user's key with another user's key in the stored body of a page, its comments and
 * its versions, so mentions that embed the key point at the new user. isAffected scans the page
 * and then its comments, and hands each body check to isAffectedIssue, which reloads the entity by
 * id in its own transaction and looks for the key as a substring. changeIssues walks the comments
 * first and then the list from getVersionList, rechecking each one with isAffectedIssue and
 * rewriting each hit through changeUserMention. Every lookup and save runs inside
 * transactionTemplate, and progress text is written through setJobMessage under the caller's job
 * id.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.search.ChangeIndexer;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserMentionChanger extends ContentEntityChanger {

    private static final Logger log = LoggerFactory.getLogger(UserMentionChanger.class);

    /**
     * Identifier returned by getChangerName and placed in each ContentChangerResult this changer
     * builds.
     */
    public static final String NAME = "changeMentionUser";

    /**
     * Group label returned by getChangerGroup.
     */
    public static final String GROUP = "page";

    /**
     * Used to reload and save comments, while pages are reloaded through the inherited
     * pageManager.
     */
    @ComponentImport
    private CommentManager commentManager;

    /**
     * Passes the shared services up to ContentEntityChanger and keeps the comment manager for the
     * comment paths of isAffectedIssue and changeUserMention.
     */
    @Autowired
    protected UserMentionChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                 @ComponentImport PageManager pageManager,
                                 CommentManager commentManager,
                                 @ComponentImport TransactionTemplate transactionTemplate,
                                 @ComponentImport ContentEntityObjectDao entityObjectDao,
                                 @ComponentImport ChangeIndexer changeIndexer,
                                 @ComponentImport EntityManagerProvider entityManagerProvider) {
        super(pluginSettingsFactory, pageManager, transactionTemplate, entityObjectDao, changeIndexer, entityManagerProvider);
        this.commentManager = commentManager;
    }

    /**
     * overwrite to check also for mention-usages in comments
     *
     * @param entity Confluence Entity (Page, BlogPost etc.)
     * @param user   Affected user to remove from this entity
     * @return true if user affected this "entity"
     */
    @Override
    public boolean isAffected(EntityObject entity, ConfluenceUser user) {
        return (Boolean) transactionTemplate.execute(() -> {
            // Reloads the page by id rather than using the passed entity; an unknown id yields
            // null and the method returns false.
            ContentEntityObject issue = pageManager.getById(entity.getId());
            List<ContentEntityObject> entityObjects = new ArrayList<>();
            if (issue != null) {
                entityObjects.add(issue);
                // A null or empty comment list leaves only the page to check.
                if (issue.getComments() != null && issue.getComments().size() > 0) {
                    entityObjects.addAll(issue.getComments());
                }
                // The page is checked first, then the comments in list order; the first object
                // whose body contains the key ends the scan with true, so later comments are not
                // checked.
                for (ContentEntityObject object : entityObjects) {
                    if (isAffectedIssue(object, user)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Checks one page, version or comment: true only if a reloaded copy exists, has a non-blank
     * body and that body contains the user's key string verbatim. Any exception, including one
     * from the transaction, is logged and reported as false, so a failed lookup reads the same as
     * not affected.
     */
    public boolean isAffectedIssue(EntityObject issue, ConfluenceUser user) {
        try {
            return (Boolean) transactionTemplate.execute(() -> {
                ContentEntityObject entityObject;
                // Comments are looked up through commentManager; every other entity type is looked
                // up through pageManager by id.
                if (issue instanceof Comment) {
                    entityObject = commentManager.getById(issue.getId());
                } else {
                    entityObject = pageManager.getById(issue.getId());
                }
                if (entityObject != null && StringUtils.isNotBlank(entityObject.getBodyAsString())) {
                    return entityObject.getBodyAsString().contains(user.getKey().getStringValue());
                }
                return false;
            });
        } catch (Exception e) {
            log.error(e.getMessage());
            log.error(e.getStackTrace().toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * change usermentions on versions list and comments
     */
    @Override
    public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        // Precondition: issue must be a ContentEntityObject, since it is cast for its comments,
        // its versions and as the reference passed to changeUserMention. Example: comments 11 and
        // 12 change and affected version 7 fails, giving total "11,12,7, ", success "11, 12, " and
        // fail "7, ".
        setJobMessage(currentJobId, "Updating user mention on page...");
        String changesTotal = "";
        String changesSuccess = "";
        String changesFail = "";
        log.debug(">> userMentionChanger (change) > executing for page=" + issue.getId());
        // Comments are taken from the passed object as given, while each one is reloaded by id
        // before it is checked and saved.
        List<Comment> pageComments = ((ContentEntityObject) issue).getComments();
        log.debug(">> userMentionChanger (change) > isCommentsNotNull=" + (pageComments != null) + ", hasSize=" + (pageComments != null && pageComments.size() > 0));
        if (pageComments != null) {
            int commentIssuesSize = pageComments.size();
            log.debug(">> userMentionChanger (change) > commentsSize=" + commentIssuesSize);
            for (Comment comment : pageComments) {
                log.debug(">> userMentionChanger (change) > isAffectedForComment? [commentId=" + comment.getId() + "]");
                // Rechecks with the source user, so unaffected comments are skipped and never
                // saved.
                if (isAffectedIssue(comment, sourceUser)) {
                    log.debug(">> userMentionChanger (change) > foundAffectedComment with commentId=" + comment.getId());
                    changesTotal += comment.getId() + ",";
                    log.debug(">> userMentionChanger (change) > trying to change userMentions for this comment");
                    // The page itself goes in as the second argument, but only the non-comment
                    // branch of changeUserMention uses it.
                    boolean changeSuccess = changeUserMention(comment, (ContentEntityObject) issue, sourceUser, targetUser);
                    if (changeSuccess) {
                        setJobMessage(currentJobId, "Updating user mention for comment " + comment.getId() + "(" + pageComments.indexOf(comment) + " of " + commentIssuesSize + ")");
                        changesSuccess += comment.getId() + ", ";
                        log.debug(">> userMentionChanger (change) > success");
                    } else {
                        changesFail += comment.getId() + ", ";
                        log.debug(">> userMentionChanger (change) > failed");
                    }
                }
            }
        }
        // Versions are handled after comments; each entry is checked and rewritten the same way,
        // but saved through saveNewEntity rather than the comment manager.
        List<ContentEntityObject> versionIssues = getVersionList((ContentEntityObject) issue);
        int versionIssuesSize = versionIssues.size();
        for (ContentEntityObject version : versionIssues) {
            log.debug(">> userMentionChanger (change) > isAffectedForVersionedPage? [versionPageId=" + version.getId() + "]");
            if (isAffectedIssue(version, sourceUser)) {
                log.debug(">> userMentionChanger (change) > foundAffectedPage with pageId=" + version.getId());
                changesTotal += version.getId() + ", ";
                setJobMessage(currentJobId, "Updating user mention for version page " + version.getId() + "(" + versionIssues.indexOf(version) + " of " + versionIssuesSize + ")");
                log.debug(">> userMentionChanger (change) > trying to change userMentions for this page");
                boolean changeSuccess = changeUserMention(version, (ContentEntityObject) issue, sourceUser, targetUser);
                if (changeSuccess) {
                    changesSuccess += version.getId() + ", ";
                    log.debug(">> userMentionChanger (change) > success");
                } else {
                    changesFail += version.getId() + ", ";
                    log.debug(">> userMentionChanger (change) > failed");
                }
            }
        }
        // All three strings stay empty when no comment or version contains the source key.
        return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
    }

    @Override
    public String getChangerName() {
        return UserMentionChanger.NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }

    /**
     * Rewrites one comment or page body in its own transaction and returns whether the save
     * completed; lastVersion is passed on to saveNewEntity only for entities that are not
     * comments.
     */
    private boolean changeUserMention(ContentEntityObject currentVersion, ContentEntityObject lastVersion, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        try {
            return (boolean) transactionTemplate.execute(() -> {
                log.debug(">> userMentionChanger (change=>changeUserMention) > trying to get page/comment with id=" + currentVersion.getVersion());
                ContentEntityObject entityObject;
                // As in isAffectedIssue, a copy is reloaded by id through the manager that matches
                // the entity type, and that copy is what gets edited and saved.
                if (currentVersion instanceof Comment) {
                    entityObject = commentManager.getById(currentVersion.getId());
                } else {
                    entityObject = pageManager.getById(currentVersion.getId());
                }
                log.debug(">> userMentionChanger (change=>changeUserMention) > found " + ((currentVersion instanceof Comment) ? "comment" : "page"));
                try {
                    // A null reload or a null body throws here; the catch below turns that into
                    // false, and nothing is saved.
                    String bodyContent = entityObject.getBodyAsString();
                    // replaceAll rewrites every match of the source key with the target key across
                    // the whole body, not only inside mention markup.
                    bodyContent = bodyContent.replaceAll(sourceUser.getKey().getStringValue(), targetUser.getKey().getStringValue());
                    entityObject.setBodyAsString(bodyContent);
                    log.debug(">> userMentionChanger (change=>changeUserMention) > trying to update page/comment");
                    if (currentVersion instanceof Comment) {
                        // The save context keeps the last modifier unchanged and suppresses
                        // autowatch and notifications, so the rewrite does not show as an edit by
                        // the running user and does not notify watchers.
                        commentManager.saveContentEntity(entityObject, DefaultSaveContext.builder()
                                .updateLastModifier(false)
                                .suppressAutowatch(true)
                                .suppressNotifications(true).build());
                    } else {
                        saveNewEntity(entityObject, lastVersion);
                    }
                    log.debug(">> userMentionChanger (change=>changeUserMention) > success");
                    return true;
                } catch (Exception e1) {
                    log.error(e1.getMessage());
                    log.error(e1.getStackTrace().toString());
                    e1.printStackTrace();
                    return false;
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage());
            log.error(e.getStackTrace().toString());
            e.printStackTrace();
            return false;
        }
    }
}
