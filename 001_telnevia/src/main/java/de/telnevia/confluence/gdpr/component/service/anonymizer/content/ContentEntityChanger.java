/*
 * Base for changers that replace a user on a content entity and its whole history: the current
 * version, every previous version and the draft. getVersionList builds that list newest first, and
 * isAffected and changeIssues walk it. Each version is checked and changed in its own transaction
 * against a reloaded copy. Besides creator and last modifier, the user's "collaborator" and
 * "touched" relations to the content are looked up and removed through a named query on the entity
 * manager. After each changed version is saved, all versions of the passed entity are reindexed.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.search.ChangeIndexer;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a user as creator, last modifier and collaborator on all versions and the draft of a content entity.
 */
abstract public class ContentEntityChanger extends BasicContentChanger {

    private static final Logger log = LoggerFactory.getLogger(ContentEntityChanger.class);

    /**
     * Shared with subclasses, and held separately from the base class's private template.
     */
    protected PageManager pageManager;
    protected TransactionTemplate transactionTemplate;
    protected ContentEntityObjectDao entityObjectDao;
    protected ChangeIndexer changeIndexer;
    protected EntityManagerProvider entityManagerProvider;

    protected ContentEntityChanger(PluginSettingsFactory pluginSettingsFactory,
                                   PageManager pageManager,
                                   TransactionTemplate transactionTemplate,
                                   ContentEntityObjectDao entityObjectDao,
                                   ChangeIndexer changeIndexer,
                                   EntityManagerProvider entityManagerProvider) {
        super(pluginSettingsFactory, transactionTemplate);

        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
        this.entityObjectDao = entityObjectDao;
        this.changeIndexer = changeIndexer;
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public boolean isAffected(EntityObject content, ConfluenceUser user) {
        // Each version is checked in its own transaction, and the search stops at the first
        // affected one.
        List<ContentEntityObject> versions = getVersionList((ContentEntityObject) content);
        for (ContentEntityObject ceo : versions) {
            if (isAffectedCurrentVersion(ceo, user)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAffectedCurrentVersion(EntityObject content, ConfluenceUser user) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject issue = pageManager.getById(content.getId());

            // A null creator or last modifier only skips its own comparison, so a version can
            // still match through the other role or a relation.
            if ((issue.getCreator() != null && issue.getCreator().equals(user)) ||
                    (issue.getLastModifier() != null && issue.getLastModifier().equals(user))) {
                return true;
            }
            // Even when neither role matches, the version counts as affected if the user has a
            // "collaborator" or "touched" relation to it.
            if (isUserCollaborated((AbstractPage) issue, user, "collaborator") || isUserCollaborated((AbstractPage) issue, user, "touched")) {
                return true;
            }

            return false;
        });
    }

    @Override
    public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        setJobMessage(currentJobId, "Updating page creator...");
        String changesTotal = "";
        String changesSuccess = "";
        String changesFail = "";

        // The list is built outside any transaction, and each version is reloaded by id inside its
        // own transaction before it is changed.
        List<ContentEntityObject> versionIssues = getVersionList((ContentEntityObject) issue);
        int versionIssuesSize = versionIssues.size();
        for (ContentEntityObject version : versionIssues) {
            if (!isAffectedCurrentVersion(version, sourceUser)) {
                continue;
            }
            long itemId = version.getId();
            // Ids accumulate with a trailing separator; for example, versions 100 and 98 give
            // "100, 98, ".
            changesTotal += itemId + ", ";

            final String tmpJobId = currentJobId;
            // The position is zero-based, so the current version, which is first in the list,
            // shows "(0 of N)".
            setJobMessage(tmpJobId, "Updating creator for version page " + itemId + "(" + versionIssues.indexOf(version) + " of " + versionIssuesSize + ")");

            boolean transactionResult = false;
            try {
                transactionResult = transactionTemplate.execute(() ->
                {
                    // The reload and the cast happen outside the inner try. Their failures leave
                    // execute and are caught by the outer try below.
                    AbstractPage object = (AbstractPage) pageManager.getById(version.getId());
                    try {
                        if (object.getCreator() != null && object.getCreator().equals(sourceUser)) {
                            object.setCreator(targetUser);
                        }
                        if (object.getLastModifier() != null && object.getLastModifier().equals(sourceUser)) {
                            object.setLastModifier(targetUser);
                        }

                        // The result of each removal is ignored. A relation that is missing, or
                        // found more than once, does not stop the save.
                        removeUserFromCreatorLastModifier(object, sourceUser, "collaborator");
                        removeUserFromCreatorLastModifier(object, sourceUser, "touched");

                        // The passed entity is reindexed rather than this version, so each changed
                        // version triggers a reindex of all versions of the passed entity.
                        saveNewEntity(object, (ContentEntityObject) issue);
                        return true;
                    } catch (Exception e) {
                        log.error("Could not update version " + object.getId(), e);
                        throw new RuntimeException(e);
                    }
                });
            } catch (Exception e) {
                // Catches failures thrown by the transaction call itself, such as a failed reload
                // or cast, and records the id as failed.
                transactionResult = false;
            }

            if (transactionResult) {
                changesSuccess += itemId + ", ";
            } else {
                changesFail += itemId + ", ";
            }
        }
        return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
    }

    protected List<ContentEntityObject> getVersionList(ContentEntityObject versionPage) {
        // Keeps the starting entity, because the loop below reassigns the parameter while walking
        // back through versions.
        ContentEntityObject tmpPage = versionPage;

        List<ContentEntityObject> versions = Lists.newArrayList();
        versions.add(versionPage);
        // Walks back until getPreviousVersion returns null. For a page at version 3, the list
        // becomes version 3, 2, 1, then the draft if there is one.
        while ((versionPage = pageManager.getPreviousVersion(versionPage)) != null) {
            versions.add(versionPage);
        }

        // The draft is looked up by the id of the starting entity and appended last.
        ContentEntityObject draft = entityObjectDao.findDraftFor(tmpPage.getId());
        if (draft != null) {
            versions.add(draft);
        }

        return versions;
    }

    /**
     * Returns true only when the named query finds at least one relation of the given type from
     * the user to the page. A missing entity manager or any query error yields false.
     */
    private boolean isUserCollaborated(AbstractPage page, ConfluenceUser sourceUser, String type) {
        EntityManager entityManager = entityManagerProvider.getEntityManager();

        boolean foundCollaborator = false;

        if (entityManager != null) {
            String user2ContentNamedQuery = "confluence.relation.user2content.get.simple";
            try {
                Query query = entityManager.createNamedQuery(user2ContentNamedQuery);
                query.setParameter("source", sourceUser);
                query.setParameter("target", page);
                query.setParameter("relationName", type);

                List<?> collaboratorEntities = query.getResultList();
                if (collaboratorEntities.size() > 0) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                log.error(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }

        // foundCollaborator is never set in this method, so reaching this line always returns
        // false.
        return foundCollaborator;
    }

    /**
     * Deletes the user's relation of the given type to the page. Exactly one match is removed and
     * gives true, no match gives false, and more than one match is logged, left in place and gives
     * false.
     */
    protected boolean removeUserFromCreatorLastModifier(AbstractPage page, ConfluenceUser sourceUser, String type) {
        EntityManager entityManager = entityManagerProvider.getEntityManager();

        boolean foundCollaborator = false;
        if (entityManager == null) {
            // Unlike the lookup above, a missing entity manager raises an exception. In
            // changeIssues it is caught by the inner try, so that version is filed as failed.
            throw new NullPointerException("Could not anonymize page history. Hibernate session is NULL.");
        }
        String user2ContentNamedQuery = "confluence.relation.user2content.get.simple";
        try {
            Query query = entityManager.createNamedQuery(user2ContentNamedQuery);
            query.setParameter("source", sourceUser);
            query.setParameter("target", page);
            query.setParameter("relationName", type);

            List<?> collaboratorEntities = query.getResultList();
            if (collaboratorEntities.size() == 1) {
                entityManager.remove(collaboratorEntities.get(0));
                foundCollaborator = true;
            } else if (collaboratorEntities.size() > 1) {
                // Thrown inside the try, so it is logged below rather than reaching the caller.
                throw new Exception(String.format("Found more than one collaborator entity for user %s and ceo %d. " +
                                "Will be skipped. Entities found: %d", sourceUser.getName(), page.getId(),
                        collaboratorEntities.size()));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }

        return foundCollaborator;
    }

    protected void saveNewEntity(ContentEntityObject currentEntity, ContentEntityObject lastVersionEntity) {
        // Versions other than 1 go through PageManager, keeping the last modifier and suppressing
        // autowatch and notifications. Version 1 is written directly through the DAO.
        if (currentEntity.getVersion() != 1) {
            pageManager.saveContentEntity(currentEntity, DefaultSaveContext.builder()
                    .updateLastModifier(false)
                    .suppressAutowatch(true)
                    .suppressNotifications(true)
                    .build());
        } else {
            entityObjectDao.save(currentEntity);
        }
        // Reindexing runs on every call and covers all versions of the entity passed in as
        // lastVersionEntity.
        changeIndexer.reIndexAllVersions(lastVersionEntity);
    }
}
