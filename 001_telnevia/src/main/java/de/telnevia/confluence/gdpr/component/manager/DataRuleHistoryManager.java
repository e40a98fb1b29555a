/*
 * Keeps data rules as ActiveObjects DataRuleEntity rows and offers create, read, update, delete
 * and activation toggles over them. Every write stamps a fresh modification date and a last
 * modifier before save(), and lookups by id go through the inherited getFirstByField on the ID
 * column.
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
public class DataRuleHistoryManager extends AbstractEntityDao {

    @Autowired
    public DataRuleHistoryManager(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Returns null when no row has the given id, so callers must check the result before using it.
     */
    public DataRuleEntity getById(int id) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);

        if (entity == null) {
            return null;
        }

        return entity;
    }

    /**
     * New rules always start active, and the creator also becomes the last modifier. The creation
     * and modification dates come from two separate new Date() calls, so they can differ by a few
     * milliseconds.
     */
    public DataRuleEntity createEntity(String name, String creator, String cron, String cql, String type, String parameters) {
        DataRuleEntity entity = ao.create(DataRuleEntity.class);
        entity.setIsActive(true);
        entity.setName(name);
        entity.setCreator(creator);
        entity.setCreationDate(new Date());
        entity.setModificationDate(new Date());
        entity.setLastModifier(creator);
        entity.setCron(cron);
        entity.setCql(cql);
        entity.setParameters(parameters);

        entity.save();

        return entity;
    }

    /**
     * Expects the id to exist, since the looked-up entity is used without a null check. The active
     * flag, creator and creation date keep their stored values.
     */
    public DataRuleEntity updateEntity(int id, String name, String modifier, String cron, String cql, String type, String parameters) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
        entity.setName(name);
        entity.setModificationDate(new Date());
        entity.setLastModifier(modifier);
        entity.setCron(cron);
        entity.setCql(cql);
        entity.setParameters(parameters);
        entity.save();

        return entity;
    }

    public void deleteEntity(int id) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
        if (entity == null) {
            return;
        }
        ao.delete(entity);
    }

    public List<DataRuleEntity> getAllEntities() {
        DataRuleEntity[] entities = ao.find(DataRuleEntity.class);
        return Lists.newArrayList(entities);
    }

    /**
     * Filters on the IS_ACTIVE column in the database, so inactive rules never reach the caller.
     */
    public List<DataRuleEntity> getActiveEntities() {
        DataRuleEntity[] entities = ao.find(DataRuleEntity.class, Query.select().where("IS_ACTIVE = ?", true));
        return Lists.newArrayList(entities);
    }

    public DataRuleEntity disableRule(int id, ConfluenceUser applicationUser) {
        return setActiveField(id, applicationUser, false);
    }

    public DataRuleEntity enableRule(int id, ConfluenceUser applicationUser) {
        return setActiveField(id, applicationUser, true);
    }

    /**
     * Shared by enableRule and disableRule. Unlike create and update, the last modifier here is
     * the user's key string rather than a name passed in by the caller.
     */
    private DataRuleEntity setActiveField(int id, ConfluenceUser applicationUser, boolean isActive) {
        DataRuleEntity entity = getFirstByField(DataRuleEntity.class, "ID", id);
        entity.setIsActive(isActive);
        entity.setModificationDate(new Date());
        entity.setLastModifier(applicationUser.getKey().getStringValue());
        entity.save();

        return entity;
    }
}
