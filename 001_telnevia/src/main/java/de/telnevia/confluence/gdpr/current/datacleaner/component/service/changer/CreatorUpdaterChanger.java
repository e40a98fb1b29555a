/*
 * Reads and reassigns the users tied to a content object: its creator, its last modifier, and the
 * users linked to it by "collaborator" or "touched" relations. extractValues collects these user
 * keys with no duplicates, using the entity manager for a JPQL query on the relation entity.
 * applyNewValues takes a map from old keys to new keys. It sets matching creator and last modifier
 * fields to the new users, deletes the old user's relation rows, and saves the content through the
 * DAO. Both methods run inside a SAL transaction, and the content id must name an existing object.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreatorUpdaterChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(CreatorUpdaterChanger.class);

    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final ContentEntityObjectDao contentEntityObjectDao;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    /**
     * Supplies the EntityManager that is used for both the relation query and the relation
     * removal.
     */
    protected EntityManagerProvider entityManagerProvider;


    @Autowired
    public CreatorUpdaterChanger(
            PageManager pageManager,
            UserAccessor userAccessor,
            ContentEntityObjectDao contentEntityObjectDao,
            TransactionTemplate transactionTemplate,
            EntityManagerProvider entityManagerProvider
    ) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.contentEntityObjectDao = contentEntityObjectDao;
        this.transactionTemplate = transactionTemplate;
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public String getType() {
        // Marks the values as user keys, which applyNewValues then maps to replacement users.
        return "user";
    }

    @Override
    public List<String> extractValues(Long ceoId) {
        // The whole read runs in one transaction, so the content and the relation query share one
        // session.
        return transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = (ContentEntityObject) pageManager.getById(ceoId);
            HashSet<String> resultList = new HashSet<>();

            // add creator
            if (ceo.getCreator() != null) {
                // The key is added as its string form, which is what the map keys in
                // applyNewValues are compared against.
                resultList.add(ceo.getCreator().getKey().toString());
            }

            // add modifier
            if (ceo.getLastModifier() != null) {
                resultList.add(ceo.getLastModifier().getKey().toString());
            }

            // add collaborator
            EntityManager entityManager = getSessionOrThrowException();
            try {

                // Selects the user on the source side of each relation named "collaborator" or
                // "touched" that points at this content.
                String strQuery = "select re.sourceContent from User2ContentRelationEntity re where (re.relationName = :collaborator or re.relationName = :touched)" +
                        " and re.targetContent = :targetContent";
                Query query = entityManager.createQuery(strQuery);
                query.setParameter("targetContent", ceo);
                query.setParameter("collaborator", "collaborator");
                query.setParameter("touched", "touched");

                List<?> collaboratorEntities = query.getResultList();

                // Each result is cast to ConfluenceUser, and its key string is added; the set
                // removes users already found as creator or modifier.
                collaboratorEntities.stream()
                        .map(entity -> (ConfluenceUser) entity)
                        .forEach(user -> resultList.add(user.getKey().getStringValue()));
            } catch (Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException("Could not read collaborator users of content " + ceoId, e);
            }

            return Lists.newArrayList(resultList);
        });
    }

    @Override
    public void applyNewValues(Long ceoId, Map<String, String> oldNewValuesMap) {
        // Every pair is applied to the same loaded object, and that object is saved once at the
        // end.
        transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = (ContentEntityObject) pageManager.getById(ceoId);
            final List<ConfluenceUser> affectedUsers = Lists.newArrayList();

            for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                // The old user is looked up so that their relation rows can be found; the new user
                // replaces them in the creator and modifier fields.
                ConfluenceUser sourceUser = userAccessor.getUserByKey(new UserKey(entry.getKey()));
                ConfluenceUser targetUser = userAccessor.getUserByKey(new UserKey(entry.getValue()));

                // The key comparison ignores case, matching the same rule used for the last
                // modifier below.
                if (ceo.getCreator() != null && StringUtils.equalsIgnoreCase(ceo.getCreator().getKey().toString(), entry.getKey())) {
                    affectedUsers.add(ceo.getCreator());
                    ceo.setCreator(targetUser);
                }

                if (ceo.getLastModifier() != null && StringUtils.equalsIgnoreCase(ceo.getLastModifier()
                        .getKey()
                        .toString(), entry.getKey())) {
                    affectedUsers.add(ceo.getLastModifier());
                    ceo.setLastModifier(targetUser);
                }

                // collaborator
                removeUserByType(ceo, sourceUser, "collaborator");

                // touched
                removeUserByType(ceo, sourceUser, "touched");

            }

            // The content is saved through the DAO, so the creator and modifier changes for all
            // pairs persist together.
            contentEntityObjectDao.save(ceo);
            // The transaction callback must return a value; the result is not used.
            return true;
        });

    }

    /**
     * Finds the relations of one type between sourceUser and the content with a named query. With
     * exactly one match it removes it; with none it does nothing. With two or more it throws
     * inside the try, so the count is logged and every row is kept. Any failure, including one in
     * the query, is logged and never rethrown, so applyNewValues goes on to its other pairs.
     */
    private void removeUserByType(ContentEntityObject ceo, ConfluenceUser sourceUser, String type) {
        EntityManager entityManager = getSessionOrThrowException();
        String user2ContentNamedQuery = "confluence.relation.user2content.get.simple";
        try {
            Query query = entityManager.createNamedQuery(user2ContentNamedQuery);
            query.setParameter("source", sourceUser);
            query.setParameter("target", ceo);
            query.setParameter("relationName", type);

            List<?> collaboratorEntities = query.getResultList();

            // Removal happens only when the match is unique, so it never picks one row at random
            // from several.
            if (collaboratorEntities.size() == 1) {
                entityManager.remove(collaboratorEntities.get(0));
            } else if (collaboratorEntities.size() > 1) {
                // The exception only carries the message to the catch below, where it is logged.
                throw new Exception(String.format(
                        "Found more than one collaborator entity for user %s and ceo %s. Will be skipped. Entities found: %s",
                        sourceUser.getName(),
                        ceo.getId(),
                        collaboratorEntities.size()
                ));
            }


        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gives the current EntityManager, or throws a NullPointerException with a message when the
     * provider returns none.
     */
    private EntityManager getSessionOrThrowException() {

        EntityManager entityManager = entityManagerProvider.getEntityManager();

        if (entityManager == null) {
            throw new NullPointerException(
                    "Could not anonymize page history. Hibernate session is NULL.");
        }

        return entityManager;
    }

    /**
     * Returns a list that holds only the given version; no earlier versions are looked up.
     */
    protected List<ContentEntityObject> getVersionList(ContentEntityObject versionPage) {
        List<ContentEntityObject> versions = Lists.newArrayList();
        versions.add(versionPage);
        return versions;
    }
}
