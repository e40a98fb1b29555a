/*
 * Answers, for one Confluence user, whether and where that user appears in content: as the key
 * text inside an entity body, as creator or last modifier of a space, page, comment, attachment or
 * earlier version, and in the user's watch notifications. Every check returns an Optional that is
 * either empty or holds a result, so callers test isPresent rather than the value inside. The
 * single-object test equalsCreatorOrLastModifier is the building block that the comment, version
 * and attachment scans loop over. Those scans collect the ids of the items that match.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RequestDataSearchManager {
    private static final Logger log = LoggerFactory.getLogger(RequestDataSearchManager.class);

    @ComponentImport
    private ContentEntityManager contentEntityManager;
    @ComponentImport
    private SpaceManager spaceManager;
    @ComponentImport
    private PageManager pageManager;
    @ComponentImport
    private AttachmentManager attachmentManager;
    @ComponentImport
    private UserAccessor userAccessor;
    @ComponentImport
    private NotificationManager notificationManager;
    @ComponentImport
    private ContentPermissionManager contentPermissionManager;
    @ComponentImport
    private TransactionTemplate transactionTemplate;

    /**
     * Spring supplies every collaborator here. The qualifier picks the bean named
     * contentEntityManager when more than one ContentEntityManager is available.
     */
    @Autowired
    public RequestDataSearchManager(
            @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            SpaceManager spaceManager,
            PageManager pageManager,
            AttachmentManager attachmentManager,
            UserAccessor userAccessor,
            NotificationManager notificationManager,
            ContentPermissionManager contentPermissionManager,
            TransactionTemplate transactionTemplate) {
        this.contentEntityManager = contentEntityManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.userAccessor = userAccessor;
        this.notificationManager = notificationManager;
        this.contentPermissionManager = contentPermissionManager;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Loads the entity by id inside a transaction and checks whether the user's key string occurs
     * anywhere in its stored body, ignoring case. The result is Optional.of(TRUE) on a match and
     * empty otherwise, never FALSE. The raw cast lets the lambda's Optional pass as
     * Optional<Boolean>.
     */
    public Optional<Boolean> findUserMentions(Long entityId, ConfluenceUser user) {
        return (Optional) transactionTemplate.execute(() -> {
            ContentEntityObject entity = contentEntityManager.getById(entityId);

            String body = entity.getBodyAsString(); // User mentions in body
            // A plain substring test: a key such as abc matches a body containing xABCy. A null
            // body gives false, because containsIgnoreCase treats null as no match.
            Boolean result = StringUtils.containsIgnoreCase(body, user.getKey().getStringValue());

            if (result) {
                return Optional.of(result);
            }
            return Optional.empty();
        });
    }

    /**
     * Runs the body-mention check on each comment of the entity and collects the ids of the
     * comments that mention the user. Each comment is reloaded by id in its own transaction.
     */
    public Optional<List<Long>> findUserMentionsInComments(ContentEntityObject entity, ConfluenceUser user) {
        List<Long> results = Lists.newArrayList();

        for (Comment comment : entity.getComments()) {
            Optional<Boolean> findInComment = findUserMentions(comment.getId(), user);
            if (findInComment.isPresent()) {
                results.add(comment.getId());
            }
        }

        // An empty id list becomes Optional.empty, so a present result always holds at least one
        // id. Every list-returning method here follows the same convention.
        if (results.size() > 0) {
            return Optional.of(results);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The creator is checked before the last modifier, and a match on either yields TRUE. A null
     * creator or modifier skips that test instead of failing.
     */
    public Optional<Boolean> equalsCreatorOrLastModifier(Space space, ConfluenceUser user) {
        if (space.getCreator() != null && space.getCreator().equals(user)) {
            return Optional.of(Boolean.TRUE);
        } else if (space.getLastModifier() != null && space.getLastModifier().equals(user)) {
            return Optional.of(Boolean.TRUE);
        }
        return Optional.empty();
    }

    /**
     * Same test as the space overload, but for one content object. Only the fields of this exact
     * object are read, so its older versions are not covered here.
     */
    public Optional<Boolean> equalsCreatorOrLastModifier(ContentEntityObject entity, ConfluenceUser user) {
        // Search in current page version
        if (entity.getCreator() != null && entity.getCreator().equals(user)) {
            return Optional.of(Boolean.TRUE);
        } else if (entity.getLastModifier() != null && entity.getLastModifier().equals(user)) {
            return Optional.of(Boolean.TRUE);
        }
        return Optional.empty();
    }

    public Optional<List<Long>> equalsCreatorOrLastModifierInComments(ContentEntityObject entity, ConfluenceUser user) {
        List<Long> results = Lists.newArrayList();

        for (Comment comment : entity.getComments()) {
            Optional<Boolean> equalsInComment = equalsCreatorOrLastModifier(comment, user);
            if (equalsInComment.isPresent()) {
                results.add(comment.getId());
            }
        }

        if (results.size() > 0) {
            return Optional.of(results);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Walks back through history by asking the page manager for the previous version of the last
     * one visited, and stops when it gets null. The starting entity itself is not tested, only its
     * predecessors. Starting at version 3 of versions 3, 2 and 1, versions 2 and 1 are checked,
     * and matching ids are kept in that order.
     */
    public Optional<List<Long>> equalsCreatorOrLastModifierInVersionPage(ContentEntityObject entity, ConfluenceUser user) {
        List<Long> results = Lists.newArrayList();
        ContentEntityObject versionedEntity = entity;

        while ((versionedEntity = pageManager.getPreviousVersion(versionedEntity)) != null) {
            Optional<Boolean> equalsInVersion = equalsCreatorOrLastModifier(versionedEntity, user);
            if (equalsInVersion.isPresent()) {
                results.add(versionedEntity.getId());
            }
        }

        if (results.size() > 0) {
            return Optional.of(results);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Tests each attachment currently on the entity, but not the older versions of those
     * attachments.
     */
    public Optional<List<Long>> equalsCreatorOrLastModifierInAttachments(ContentEntityObject entity, ConfluenceUser user) {
        List<Long> results = Lists.newArrayList();

        for (Attachment attachment : entity.getAttachments()) {
            Optional<Boolean> equalsInAttach = equalsCreatorOrLastModifier(attachment, user);
            if (equalsInAttach.isPresent()) {
                results.add(attachment.getId());
            }
        }

        if (results.size() > 0) {
            return Optional.of(results);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The entity must be an Attachment, because it is cast before use. A null list of previous
     * versions is treated as none and ends in an empty result.
     */
    public Optional<List<Long>> equalsCreatorOrLastModifierInVersionAttachment(ContentEntityObject entity, ConfluenceUser user) {
        List<Long> results = Lists.newArrayList();
        List<Attachment> previousVersions = attachmentManager.getPreviousVersions((Attachment) entity);

        if (previousVersions != null) {
            for (Attachment versionedEntity : previousVersions) {
                Optional<Boolean> equalsInAttach = equalsCreatorOrLastModifier(versionedEntity, user);
                if (equalsInAttach.isPresent()) {
                    results.add(versionedEntity.getId());
                }
            }
        }

        if (results.size() > 0) {
            return Optional.of(results);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Short-circuits: the current version is checked first, and the history walk runs only when
     * the current version does not match.
     */
    public Optional<Boolean> equalsCreatorOrLastModifierWithAllVersions(ContentEntityObject lastVersionEntity, ConfluenceUser user) {
        if (equalsCreatorOrLastModifier(lastVersionEntity, user).isPresent()) {
            return Optional.of(Boolean.TRUE);
        } else if (equalsCreatorOrLastModifierInVersionPage(lastVersionEntity, user).isPresent()) {
            return Optional.of(Boolean.TRUE);
        }
        return Optional.empty();
    }

    /**
     * Groups the user's notifications by kind. Space notifications add the space id under the key
     * space, and page and blog notifications add the content id under the key page. Any other type
     * is ignored.
     */
    public Optional<HashMap<String, List<Long>>> getNotificationsForUser(ConfluenceUser user) {
        List<Notification> notifications = notificationManager.getNotificationsByUser(user);

        HashMap<String, List<Long>> map = new HashMap<String, List<Long>>();
        List<Long> pageIds = Lists.newArrayList();
        List<Long> spaceIds = Lists.newArrayList();

        for (Notification notification : notifications) {
            if (notification.getType() == ContentTypeEnum.SPACE) {
                spaceIds.add(notification.getSpace().getId());
            }
            if (notification.getType() == ContentTypeEnum.PAGE || notification.getType() == ContentTypeEnum.BLOG) {
                pageIds.add(notification.getContent().getId());
            }
        }
        // Keys are added only for non-empty lists, so a caller never sees an empty list in the
        // map. With no usable notifications, the whole result is empty.
        if (spaceIds.size() > 0) {
            map.put("space", spaceIds);
        }
        if (pageIds.size() > 0) {
            map.put("page", pageIds);
        }

        if (map.size() > 0) {
            return Optional.of(map);
        } else {
            return Optional.empty();
        }
    }
}
