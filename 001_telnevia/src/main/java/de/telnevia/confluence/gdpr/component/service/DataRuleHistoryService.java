/*
 * Records data-rule execution history and reads it back for display. New entries go straight
 * through the history DAO. Reads load either every stored entry or every entry for one rule, can
 * narrow them by page id, and then pass them through one date-window filter that also turns each
 * entity into a model. Converting an entity looks its rule up through the rule DAO, so each item
 * shows the rule's current name, or the id plus " (deleted)" when that rule is gone. sortEvents
 * reorders such a list in place afterwards, so callers filter first and sort second.
 */
package de.telnevia.confluence.gdpr.component.service;

import de.telnevia.confluence.gdpr.ao.DataRuleEntity;
import de.telnevia.confluence.gdpr.ao.DataRuleHistoryEntity;
import de.telnevia.confluence.gdpr.component.manager.DataRuleDao;
import de.telnevia.confluence.gdpr.component.manager.DataRuleHistoryDao;
import de.telnevia.confluence.gdpr.model.DataRuleHistoryModel;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataRuleHistoryService {

    private final DataRuleDao dataRuleDao;
    private final DataRuleHistoryDao dataRuleHistoryDao;

    @Autowired
    public DataRuleHistoryService(DataRuleDao dataRuleDao, DataRuleHistoryDao dataRuleHistoryDao) {
        this.dataRuleDao = dataRuleDao;
        this.dataRuleHistoryDao = dataRuleHistoryDao;
    }

    /**
     * Persists one history row and wraps it with the model's single-entity constructor rather than
     * entityToModel, so dataRuleDao is not consulted on this path.
     */
    public DataRuleHistoryModel createEntity(int ruleId, String details, String pageIds, int resultCode) {
        DataRuleHistoryEntity entity = dataRuleHistoryDao.createEntity(ruleId, details, pageIds, resultCode);
        return new DataRuleHistoryModel(entity);
    }

    public List<DataRuleHistoryModel> filterItemsByRule(int ruleId, long fromDate, long toDate) {
        List<DataRuleHistoryEntity> entities = dataRuleHistoryDao.getAllEntitiesByRule(ruleId);
        return filterByDates(entities, fromDate, toDate);
    }

    public List<DataRuleHistoryModel> filterItemsByPageId(String pageId, long fromDate, long toDate) {
        List<DataRuleHistoryEntity> entities = dataRuleHistoryDao.getAllEntities();
        List<DataRuleHistoryEntity> matchedEntities = Lists.newArrayList();
        entities.forEach(entity -> {
            // This is a cheap substring prefilter that skips entries whose page list cannot hold
            // the id anywhere before any splitting is done. A substring hit is not enough on its
            // own: searching "12" also hits "123,45".
            if (!entity.getPageIds().toLowerCase().contains(pageId.toLowerCase())) {
                return;
            }

            // Each comma-separated piece names a page as "Title (id)" and matches when it ends with
            // the id in brackets; the break keeps an entity from being added twice.
            String[] entityPageIds = entity.getPageIds().split(",");
            List<String> pageIds = Lists.newArrayList(entityPageIds);
            for (String key : pageIds){
                if (key.endsWith("(" + pageId + ")")) {
                    matchedEntities.add(entity);
                    break;
                }
            }
        });
        return filterByDates(matchedEntities, fromDate, toDate);
    }

    /**
     * A zero bound means no limit on that side, and both bounds are inclusive epoch milliseconds
     * compared with the entity timestamp. For example, fromDate=1000 and toDate=0 keeps every
     * entry stamped at 1000 ms or later. Each kept entry costs one rule lookup in entityToModel.
     */
    private List<DataRuleHistoryModel> filterByDates(List<DataRuleHistoryEntity> entities, long fromDate, long toDate) {
        List<DataRuleHistoryModel> dataRuleHistoryModels = Lists.newArrayList();
        entities.forEach(entity -> {
            if (fromDate != 0 && entity.getTimeStamp().getTime() < fromDate) {
                return;
            }
            if (toDate != 0 && entity.getTimeStamp().getTime() > toDate) {
                return;
            }
            dataRuleHistoryModels.add(entityToModel(entity));
        });
        return dataRuleHistoryModels;
    }

    public List<DataRuleHistoryModel> getHistoryItems(long fromDate, long toDate) {
        List<DataRuleHistoryEntity> entities = dataRuleHistoryDao.getAllEntities();
        List<DataRuleHistoryModel> dataRuleHistoryModels = Lists.newArrayList();
        entities.forEach(entity -> {
            dataRuleHistoryModels.add(entityToModel(entity));
        });
        return filterByDates(entities, fromDate, toDate);
    }

    /**
     * Sorts the caller's list in place by timestamp. Any sortBy other than "dateAsc" or
     * "dateDesc", null included, leaves the order unchanged.
     */
    public void sortEvents(List<DataRuleHistoryModel> historyModels, String sortBy) {
        if ("dateAsc".equals(sortBy)) {
            Collections.sort(historyModels, new Comparator<DataRuleHistoryModel>() {
                @Override
                public int compare(DataRuleHistoryModel event1, DataRuleHistoryModel event2) {
                    return event1.getTimeStamp().compareTo(event2.getTimeStamp());
                }
            });
        }

        if ("dateDesc".equals(sortBy)) {
            Collections.sort(historyModels, new Comparator<DataRuleHistoryModel>() {
                @Override
                public int compare(DataRuleHistoryModel event1, DataRuleHistoryModel event2) {
                    return event2.getTimeStamp().compareTo(event1.getTimeStamp());
                }
            });
        }
    }

    private DataRuleHistoryModel entityToModel(DataRuleHistoryEntity entity) {
        DataRuleEntity dataRuleEntity = dataRuleDao.getById(entity.getRuleId());
        // When getById returns null, the name becomes the numeric id plus a suffix, so rule 7
        // shows as "7 (deleted)" and its history stays readable after the rule is removed.
        String ruleName = dataRuleEntity == null ? entity.getRuleId() + " (deleted)" : dataRuleEntity.getName();
        return new DataRuleHistoryModel(entity.getID(), entity.getRuleId(), ruleName,
                entity.getDetails(), entity.getPageIds(), entity.getTimeStamp(), entity.getResultCode());
    }
}
