/*
 * Keeps data-cleaner rules in Active Objects, each with a template id, an enabled flag, a name,
 * and search and replace types and strings. Rules are read per template in ascending ID order,
 * either all of them or only the enabled ones, and are changed one at a time through getById.
 * Enabling and disabling share one private helper that reads and saves the rule in a single
 * transaction. Deleting by template reuses the per-template read and removes each rule separately.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerRuleEntity;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerRuleDao extends AbstractEntityDao {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerRuleDao.class);

    @Autowired
    public DataCleanerRuleDao(ActiveObjects ao) {
        super(ao);
    }

    public DataCleanerRuleEntity getById(int id) {
        return getFirstByField(DataCleanerRuleEntity.class, "ID", id);
    }

    public DataCleanerRuleEntity createEntity(int templateId, boolean enabled, String name, String searchType, String searchString,
                                              String replaceType, String replaceString) {
        DataCleanerRuleEntity entity = ao.create(DataCleanerRuleEntity.class);
        entity.setTemplateId(templateId);
        entity.setEnabled(enabled);
        entity.setName(name);
        entity.setSearchType(searchType);
        entity.setSearchString(searchString);
        entity.setReplaceType(replaceType);
        entity.setReplaceString(replaceString);

        entity.save();
        return entity;
    }

    /**
     * Every field except the template id is overwritten, including the enabled flag, so callers
     * pass the rule's full state and not only the changed parts.
     */
    public DataCleanerRuleEntity updateEntity(int id, boolean enabled, String name, String searchType, String searchString,
                                              String replaceType, String replaceString) {
        DataCleanerRuleEntity entity = getById(id);
        entity.setEnabled(enabled);
        entity.setName(name);
        entity.setSearchType(searchType);
        entity.setSearchString(searchString);
        entity.setReplaceType(replaceType);
        entity.setReplaceString(replaceString);
        entity.save();
        return entity;
    }

    public void deleteEntity(int id) {
        DataCleanerRuleEntity entity = getById(id);
        ao.delete(entity);
    }

    /**
     * Returns the rules of every template with no ordering clause, so the order is whatever the
     * database gives.
     */
    public List<DataCleanerRuleEntity> getAllEntities() {
        return Lists.newArrayList(ao.executeInTransaction(() -> ao.find(DataCleanerRuleEntity.class)));
    }

    /**
     * Same filter and order as getAllEntitiesByTemplateId, but run inside a transaction.
     */
    public List<DataCleanerRuleEntity> getRules(int templateId) {
        DataCleanerRuleEntity[] entities = ao.executeInTransaction(() -> ao.find(DataCleanerRuleEntity.class, Query.select().where("TEMPLATE_ID = ?", templateId).order("ID ASC")));
        return Lists.newArrayList(entities);
    }

    /**
     * Adds ENABLED = true to the template filter, so disabled rules are left out; a template with
     * no enabled rules gives an empty list.
     */
    public List<DataCleanerRuleEntity> getEnabledRules(int templateId) {
        DataCleanerRuleEntity[] entities = ao.executeInTransaction(() -> ao.find(DataCleanerRuleEntity.class, Query.select().where("TEMPLATE_ID = ? AND ENABLED = ?", templateId, true).order("ID ASC")));
        return Lists.newArrayList(entities);
    }

    public DataCleanerRuleEntity disable(int id) {
        return changeState(id, false);
    }

    public DataCleanerRuleEntity enable(int id) {
        return changeState(id, true);
    }

    /**
     * The read, the change and the save happen in one transaction. The saved entity is returned so
     * that enable and disable can hand it back to their callers.
     */
    private DataCleanerRuleEntity changeState(int id, boolean state) {
        return ao.executeInTransaction(() -> {
            final DataCleanerRuleEntity entity = getById(id);
            entity.setEnabled(state);
            entity.save();
            return entity;
        });
    }

    public List<DataCleanerRuleEntity> getAllEntitiesByTemplateId(int templateId) {
        DataCleanerRuleEntity[] entities = ao.find(DataCleanerRuleEntity.class, Query.select().where("TEMPLATE_ID = ?", templateId).order("ID ASC"));
        return Lists.newArrayList(entities);
    }

    /**
     * The full list is loaded first, then each rule is removed by its own ao.delete call.
     */
    public void deleteEntityByTemplateId(int templateId){
        List<DataCleanerRuleEntity> entities = getAllEntitiesByTemplateId(templateId);
        for (DataCleanerRuleEntity entity : entities) {
            ao.delete(entity);
        }
    }
}
