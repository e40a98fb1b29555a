/*
 * Reads and rewrites the users tied to one piece of content: its creator, its last modifier, and
 * users linked to it through user-to-content relations named collaborator or touched.
 * extractValues returns their user keys. applyNewValues takes a map from old user key to new user
 * key, swaps the creator and last modifier where they match, and deletes the old user's
 * collaborator and touched relations rather than moving them. Both methods run inside the
 * transaction template and use the JPA entity manager from entityManagerProvider for the relation
 * queries.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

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
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Replaces the creator and the last modifier with a new user and removes the old user's collaborator and touched relations.
 */
@Component
public class DCCreatorUpdaterChanger extends DCConfluenceFieldChanger {
    private static final Logger log = LoggerFactory.getLogger(DCCreatorUpdaterChanger.class);
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final ContentEntityObjectDao contentEntityObjectDao;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    /**
     * Read by getSessionOrThrowException each time a relation query runs.
     */
    protected EntityManagerProvider entityManagerProvider;

    public DCCreatorUpdaterChanger(@ComponentImport PageManager pageManager, UserAccessor userAccessor, ContentEntityObjectDao contentEntityObjectDao, TransactionTemplate transactionTemplate, @ComponentImport EntityManagerProvider entityManagerProvider) {
        super(pageManager, "author");
        this.entityManagerProvider = entityManagerProvider;
        this.userAccessor = userAccessor;
        this.contentEntityObjectDao = contentEntityObjectDao;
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

            // A HashSet, so a user who is creator, last modifier and collaborator at once appears
            // once, as far as the value type's equals and hashCode treat equal keys as equal.
            // Insertion order is not kept.
            HashSet<DCIFieldChangerValue> resultList = new HashSet<>();
            if (ceo.getCreator() != null)
                resultList.add(new DCFieldChangerValue(ceo.getCreator().getKey().toString()));

            if (ceo.getLastModifier() != null)
                resultList.add(new DCFieldChangerValue(ceo.getLastModifier().getKey().toString()));

            // The entity manager is fetched outside the try block, so a null manager ends the
            // whole extraction with its exception instead of being logged.
            EntityManager entityManager = getSessionOrThrowException();
            try {
                // JPQL over the relation entity: the source side is the user and the target is
                // this content, limited to the two relation names.
                String strQuery = "select re.sourceContent from User2ContentRelationEntity re where (re.relationName = :collaborator or re.relationName = :touched) and re.targetContent = :targetContent";
                Query query = entityManager.createQuery(strQuery);
                query.setParameter("targetContent", ceo);
                query.setParameter("collaborator", "collaborator");
                query.setParameter("touched", "touched");
                List<?> collaboratorEntities = query.getResultList();
                // Each result row is cast to ConfluenceUser, and its key string is added.
                collaboratorEntities.stream()
                        .map(entity -> (ConfluenceUser) entity)
                        .forEach(user -> resultList.add(new DCFieldChangerValue(user.getKey().getStringValue())));
            } catch (Exception e) {
                // A failed query is only logged; the creator and last modifier keys gathered above
                // are still returned.
                log.error(e.getMessage());
                e.printStackTrace();
            }

            return Lists.newArrayList(resultList);
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);

            List<ConfluenceUser> affectedUsers = Lists.newArrayList();
            for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                // Both users are looked up by key. The new user replaces the creator or modifier,
                // and the old user selects the relations to delete.
                ConfluenceUser sourceUser = userAccessor.getUserByKey(new UserKey(entry.getKey().getValue()));
                ConfluenceUser targetUser = userAccessor.getUserByKey(new UserKey(entry.getValue()));

                // Keys are compared ignoring case, and both creator and last modifier are checked
                // for every entry. With entries A->B and B->C, a creator set to B by the first
                // entry is matched again by the second if it comes later, so the outcome follows
                // map iteration order.
                if (ceo.getCreator() != null && StringUtils.equalsIgnoreCase(ceo.getCreator().getKey().toString(), entry.getKey().getValue())) {
                    affectedUsers.add(ceo.getCreator());
                    ceo.setCreator(targetUser);
                }

                if (ceo.getLastModifier() != null && StringUtils.equalsIgnoreCase(ceo.getLastModifier().getKey().toString(), entry.getKey().getValue())) {
                    affectedUsers.add(ceo.getLastModifier());
                    ceo.setLastModifier(targetUser);
                }

                // Runs for every entry whether or not the creator or modifier matched.
                removeUserByType(ceo, sourceUser, "collaborator");
                removeUserByType(ceo, sourceUser, "touched");
            }
            // One save after all entries writes the creator and modifier changes.
            contentEntityObjectDao.save(ceo);
            return true;
        });
    }

    /**
     * Uses Confluence's named query for one user-to-content relation with source, target and
     * relation name parameters. No row leaves things unchanged, and exactly one row is removed
     * through the entity manager. More than one row raises an exception that the catch below only
     * logs, so nothing is removed in that case.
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
            if (collaboratorEntities.size() == 1)
                entityManager.remove(collaboratorEntities.get(0));
            else if (collaboratorEntities.size() > 1)
                throw new Exception(String.format("Found more than one collaborator entity for user %s and ceo %s. Will be skipped. Entities found: %s", sourceUser.getName(), ceo.getId(), collaboratorEntities.size()));

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Throws NullPointerException with a message when the provider yields no entity manager.
     */
    private EntityManager getSessionOrThrowException() {
        EntityManager entityManager = this.entityManagerProvider.getEntityManager();
        if (entityManager == null) {
            throw new NullPointerException("Could not anonymize page history. Hibernate session is NULL.");
        }
        return entityManager;
    }
}
