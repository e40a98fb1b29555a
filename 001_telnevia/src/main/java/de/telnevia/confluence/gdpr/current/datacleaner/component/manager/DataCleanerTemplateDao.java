/*
 * Creates, updates, lists, deletes and toggles data-cleaner template rows through Active Objects.
 * A template can begin as a draft with an empty name and only its creator and dates set.
 * updateEntity then fills it in, rewriting every editable column and setting the draft flag to the
 * value passed. Creator and creation date are written only at creation, and each later change
 * stamps the modification date and modifier. Unlike the task DAO, these methods call ao directly
 * without executeInTransaction.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTemplateEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerTemplateDao extends AbstractEntityDao {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTemplateDao.class);

    @Autowired
    public DataCleanerTemplateDao(@ComponentImport final ActiveObjects ao) {
        super(ao);
    }

    public DataCleanerTemplateEntity getById(final int id) {
        return getFirstByField(DataCleanerTemplateEntity.class, "ID", id);
    }

    /**
     * Sets only the draft flag, the audit fields and an empty name; enabled, CQL, objects and
     * notification fields are left unset for updateEntity to fill.
     */
    public DataCleanerTemplateEntity createDraftEntity(final String creator) {
        final DataCleanerTemplateEntity entity = ao.create(DataCleanerTemplateEntity.class);

        entity.setDraft(true);
        entity.setCreator(creator);
        entity.setCreationDate(new Date());
        entity.setLastModifier(creator);
        entity.setLastModificationDate(new Date());
        entity.setName("");

        entity.save();

        return entity;
    }

    public DataCleanerTemplateEntity createEntity(
            final boolean enabled,
            final String name,
            final String creator,
            final String cql,
            final String cqlType,
            final String objects,
            final String notificationType,
            final String notificationParameters) {

        final DataCleanerTemplateEntity entity = ao.create(DataCleanerTemplateEntity.class);

        entity.setEnabled(enabled);
        entity.setDraft(false);
        entity.setName(name);
        entity.setCreator(creator);
        // creationDate and lastModificationDate come from two separate new Date() calls, so they
        // can differ by a millisecond.
        entity.setCreationDate(new Date());
        entity.setLastModificationDate(new Date());
        entity.setLastModifier(creator);
        entity.setCql(cql);
        entity.setCqlType(cqlType);
        entity.setObjects(objects);
        entity.setNotificationType(notificationType);
        entity.setNotificationParameters(notificationParameters);

        entity.save();

        return entity;
    }

    public DataCleanerTemplateEntity updateEntity(
            final int id,
            final boolean enabled,
            final boolean isDraft,
            final String name,
            final String modifier,
            final String cql,
            final String cqlType,
            final String objects,
            final String notificationType,
            final String notificationParameters) {

        // Every passed field overwrites the stored one, null strings included; creator and
        // creation date are kept.
        final DataCleanerTemplateEntity entity = getFirstByField(DataCleanerTemplateEntity.class, "ID", id);

        entity.setEnabled(enabled);
        entity.setDraft(isDraft);
        entity.setName(name);
        entity.setLastModificationDate(new Date());
        entity.setLastModifier(modifier);
        entity.setCql(cql);
        entity.setCqlType(cqlType);
        entity.setObjects(objects);
        entity.setNotificationType(notificationType);
        entity.setNotificationParameters(notificationParameters);

        entity.save();

        return entity;
    }

    public void deleteEntity(final int id) {
        // Loads the row by primary key and removes it; tasks that carry this template id are not
        // deleted here.
        final DataCleanerTemplateEntity entity = getFirstByField(DataCleanerTemplateEntity.class, "ID", id);

        ao.delete(entity);
    }

    public List<DataCleanerTemplateEntity> getAllEntities() {
        // Drafts and disabled templates are included, ordered by ascending id.
        return Lists.newArrayList(ao.find(DataCleanerTemplateEntity.class, Query.select().order("ID ASC")));
    }

    public DataCleanerTemplateEntity disable(final int id) {
        // Without a user, the modifier is recorded as the literal [system].
        return setEnableDisableState(id, "[system]", Boolean.FALSE);
    }

    public DataCleanerTemplateEntity enable(final int id) {

        return setEnableDisableState(id, "[system]", Boolean.TRUE);
    }

    public DataCleanerTemplateEntity disable(final int id, final ConfluenceUser applicationUser) {
        // The recorded modifier is the name returned by the user's getName.
        return setEnableDisableState(id, applicationUser.getName(), Boolean.FALSE);
    }

    public DataCleanerTemplateEntity enable(final int id, final ConfluenceUser applicationUser) {
        return setEnableDisableState(id, applicationUser.getName(), Boolean.TRUE);
    }

    public DataCleanerTemplateEntity setEnableDisableState(final int id, final String userName, final boolean isEnabled) {
        // Changes only the enabled flag and the modification audit fields; the draft flag and
        // template content stay as they are.
        final DataCleanerTemplateEntity entity = getFirstByField(DataCleanerTemplateEntity.class, "ID", id);

        entity.setEnabled(isEnabled);
        entity.setLastModificationDate(new Date());
        entity.setLastModifier(userName);

        entity.save();

        return entity;
    }
}
