/*
 * Stores history records that tie a rule ID to a details text, a page ID string and a result code,
 * stamped with the time of creation. Records are only created, listed or deleted; nothing here
 * edits an existing record.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.ao.DataRuleHistoryEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataRuleHistoryDao extends AbstractEntityDao {

    @Autowired
    public DataRuleHistoryDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    public DataRuleHistoryEntity getById(int id) {
        DataRuleHistoryEntity entity = getFirstByField(DataRuleHistoryEntity.class, "ID", id);
        if (entity == null) return null;
        return entity;
    }

    public DataRuleHistoryEntity createEntity(int ruleId, String details, String pageIds, int resultCode) {
        // Creation and save run in one transaction, and the time stamp is the moment of creation.
        return ao.executeInTransaction(() -> {
            DataRuleHistoryEntity entity = ao.create(DataRuleHistoryEntity.class);
            entity.setRuleId(ruleId);
            entity.setDetails(details);
            entity.setPageIds(pageIds);
            entity.setTimeStamp(new Date());
            entity.setResultCode(resultCode);
            entity.save();
            return entity;
        });
    }

    public void deleteEntity(int id) {
        DataRuleHistoryEntity entity = getFirstByField(DataRuleHistoryEntity.class, "ID", id);
        // A missing ID is ignored, so deleting the same record twice does not fail.
        if (entity != null) {
            ao.delete(entity);
        }
    }

    public List<DataRuleHistoryEntity> getAllEntities() {
        DataRuleHistoryEntity[] entities = ao.find(DataRuleHistoryEntity.class);
        return Lists.newArrayList(entities);
    }

    public List<DataRuleHistoryEntity> getAllEntitiesByRule(int ruleId) {
        // Filters on the RULE_ID column; a rule with no history yields an empty list.
        DataRuleHistoryEntity[] entities = ao.find(DataRuleHistoryEntity.class, Query.select().where("RULE_ID = ?", ruleId));
        return Lists.newArrayList(entities);
    }
}
