/*
 * Persists data rule records through Active Objects, using the ao handle and the getFirstByField
 * lookup inherited from AbstractEntityDao. Creation stamps the creator, the last modifier and both
 * dates. Updates and enable or disable calls refresh the modification date and last modifier but
 * leave the creator and creation date alone. Reads return new lists built from the arrays that
 * ao.find returns.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.ao.DataRuleEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataRuleDao extends AbstractEntityDao {

    @Autowired
    public DataRuleDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Looks up by the ID column and passes on whatever getFirstByField returns, including null.
     */
    public DataRuleEntity getById(int id) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
        if (entity == null) return null;
        return entity;
    }

    public DataRuleEntity createEntity(
            Boolean enabled,
            String name,
            String creator,
            String cron,
            String cql,
            String type,
            String parameters,
            String notificationType,
            String notificationParameters ) {
        // ao.create inserts the row, and the setters below are persisted by the save call at the
        // end.
        DataRuleEntity entity = ao.create(DataRuleEntity.class);
        entity.setIsActive(enabled);
        entity.setName(name);
        entity.setCreator(creator);
        // A new rule starts with the creator also recorded as its last modifier.
        entity.setCreationDate(new Date());
        entity.setModificationDate(new Date());
        entity.setLastModifier(creator);
        entity.setCron(cron);
        entity.setCql(cql);
        entity.setType(type);
        entity.setParameters(parameters);
        entity.setNotificationType(notificationType);
        entity.setNotificationParameters(notificationParameters);
        entity.save();
        return entity;
    }

    /**
     * Overwrites every editable field in one save; the creator and creation date are never touched
     * here.
     */
    public DataRuleEntity updateEntity(
            int id,
            Boolean enabled,
            String name,
            String modifier,
            String cron,
            String cql,
            String type,
            String parameters,
            String notificationType,
            String notificationParameters) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
        entity.setIsActive(enabled);
        entity.setName(name);
        entity.setModificationDate(new Date());
        entity.setLastModifier(modifier);
        entity.setCron(cron);
        entity.setCql(cql);
        entity.setType(type);
        entity.setParameters(parameters);
        entity.setNotificationType(notificationType);
        entity.setNotificationParameters(notificationParameters);
        entity.save();
        return entity;
    }

    public void deleteEntity(int id) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
        ao.delete(entity);
    }

    public List<DataRuleEntity> getAllEntities() {
        // Runs the find in a transaction and copies the array into a list; an empty table gives an
        // empty list.
        return ao.executeInTransaction(() -> {
            DataRuleEntity[] entities = ao.find(DataRuleEntity.class);
            return Lists.newArrayList(entities);
        });
    }

    public List<DataRuleEntity> getActiveEntities() {
        return ao.executeInTransaction(() -> {
            // Returns only rows whose IS_ACTIVE column is true.
            DataRuleEntity[] entities = ao.find(DataRuleEntity.class, Query.select().where("IS_ACTIVE = ?", Boolean.TRUE));
            return Lists.newArrayList(entities);
        });
    }

    public DataRuleEntity disableRule(int id) {
        // With no acting user, "[system]" is recorded as the last modifier.
        return setActiveField(id, "[system]", Boolean.FALSE);
    }

    public DataRuleEntity disableRule(int id, ConfluenceUser applicationUser) {
        // The user's key string, not a display name, is stored as the last modifier.
        return setActiveField(id, applicationUser.getKey().getStringValue(), Boolean.FALSE);
    }

    public DataRuleEntity enableRule(int id, ConfluenceUser applicationUser) {
        return setActiveField(id, applicationUser.getKey().getStringValue(), Boolean.TRUE);
    }

    private DataRuleEntity setActiveField(int id, String userName, boolean isActive) {
        // Reading, changing and saving happen in one transaction, so the new state, date and
        // modifier are stored together.
        return ao.executeInTransaction(() -> {
            DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
            entity.setIsActive(isActive);
            entity.setModificationDate(new Date());
            entity.setLastModifier(userName);
            entity.save();
            return entity;
        });
    }

}
