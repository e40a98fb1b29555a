/*
 * Reads, updates, filters and deletes data-cleaner history results that are stored as Active
 * Objects entities. Each entity becomes a DataCleanerHistoryModel through entityToModel.
 * getFilteredResults builds a parameterised WHERE clause from comma-separated filter strings,
 * counts the matching rows, sets the chosen order and then asks PaginationUtils for one page,
 * which it re-wraps with converted models. The ceo and space columns hold JSON objects, and these
 * are parsed into string maps on every conversion.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerHistoryModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerHistoryEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerHistoryDao;
import de.telnevia.confluence.gdpr.model.ListPaginationModel;
import com.google.common.collect.Lists;
import de.telnevia.confluence.gdpr.util.PaginationUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerResultService {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerResultService.class);


    private final PaginationUtils paginationUtils;

    private DataCleanerHistoryDao dataCleanerHistoryDao;

    @Autowired
    public DataCleanerResultService(DataCleanerHistoryDao dataCleanerHistoryDao, PaginationUtils paginationUtils) {
        this.dataCleanerHistoryDao = dataCleanerHistoryDao;
        this.paginationUtils = paginationUtils;
    }

    public DataCleanerHistoryModel getHistoryModelById(int historyModelId) {
        DataCleanerHistoryEntity dataCleanerHistoryEntity = dataCleanerHistoryDao.get(historyModelId);
        // Returns null instead of throwing when no entity has this id.
        return dataCleanerHistoryEntity == null ? null : entityToModel(dataCleanerHistoryEntity);
    }

    public DataCleanerHistoryModel updateHistoryModel(DataCleanerHistoryModel dataCleanerHistoryModel) {
        // Looks the entity up by the model's id and copies only data and status onto it, so
        // changes to any other model field are ignored; an unknown id gives null.
        DataCleanerHistoryEntity dataCleanerHistoryEntity = dataCleanerHistoryDao.get(dataCleanerHistoryModel.getId());
        if (dataCleanerHistoryEntity != null) {
            dataCleanerHistoryEntity.setData(dataCleanerHistoryModel.getData());
            dataCleanerHistoryEntity.setStatus(dataCleanerHistoryModel.getStatus());
            // save() persists the two changed columns, and the model returned below is built from
            // the entity after saving.
            dataCleanerHistoryEntity.save();
        }
        return dataCleanerHistoryEntity == null ? null : entityToModel(dataCleanerHistoryEntity);
    }

    public List<DataCleanerHistoryModel> getResultsByTaskId(int taskId) {
        List<DataCleanerHistoryEntity> dataCleanerHistoryEntities = dataCleanerHistoryDao.getHistoryEntitiesByJobId(taskId);
        return entitiesToModels(dataCleanerHistoryEntities);
    }

    public DataCleanerHistoryModel entityToModel(DataCleanerHistoryEntity entity) {
        // The entity's task id becomes the model's jobId, and ceo and space are parsed from JSON
        // text into maps.
        return DataCleanerHistoryModel.builder()
                .id(entity.getID())
                .jobId(entity.getTaskId())
                .ruleId(entity.getRuleId())
                .data(entity.getData())
                .object(entity.getObject())
                .ceo(jsonStringToMap(entity.getCeo()))
                .space(jsonStringToMap(entity.getSpace()))
                .status(entity.getStatus())
                .ceoCreationDate(entity.getCeoCreationDate())
                .build();
    }

    public List<DataCleanerHistoryModel> entitiesToModels(List<DataCleanerHistoryEntity> entities) {
        return entities.stream()
                .map(dataCleanerTaskEntity -> entityToModel(dataCleanerTaskEntity))
                .collect(Collectors.toList());
    }

    private Map<String, String> jsonStringToMap(String jsonString) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // Gson returns null for a null string, so a missing ceo or space column gives a null map,
        // not an empty one.
        Map<String, String> stringMap = new Gson().fromJson(jsonString, type);
        return stringMap;
    }

    public ListPaginationModel getFilteredResults(Integer taskId, Integer page, Integer maxCount, String projects, String objects, String status, String rules, String sortBy) {
        Query query = Query.select();
        List<Object> whereParams = Lists.newArrayList();


        StringBuilder builder = new StringBuilder();
        // The task filter is always present and every optional filter below is joined with "and";
        // whereParams must grow in the same order as the placeholders are appended.
        builder.append("TASK_ID = ?");
        whereParams.add(taskId);
        if (StringUtils.isNotBlank(projects)) {
            List<String> params = convertStringToArray(projects);
            // Projects are matched against the SPACE JSON text: for "A,B" this appends " and
            // (SPACE LIKE ? OR SPACE LIKE ?)" with params %"A"% and %"B"%, so a row matches when
            // either quoted name appears anywhere in it.
            builder.append(" and (" + fixSqlQueryParamsForProject(params.size()) + ")");
            for (String param : params) {
                whereParams.add("%\"" + param + "\"%");
            }
        }
        if (StringUtils.isNotBlank(objects)) {
            List<String> params = convertStringToArray(objects);
            builder.append(" and OBJECT in (" + fixSqlQueryParams(params.size()) + ")");
            whereParams.addAll(params);
        }
        if (StringUtils.isNotBlank(status)) {
            List<String> params = convertStringToArray(status);
            builder.append(" and STATUS in (" + fixSqlQueryParams(params.size()) + ")");
            // Status values, like rule ids below, are bound as Integers, so a non-numeric entry
            // makes parseInt throw NumberFormatException.
            whereParams.addAll(params.stream().map(Integer::parseInt).collect(Collectors.toList()));
        }
        if (StringUtils.isNotBlank(rules)) {
            List<String> params = convertStringToArray(rules);
            builder.append(" and RULE_ID in (" + fixSqlQueryParams(params.size()) + ")");
            whereParams.addAll(params.stream().map(Integer::parseInt).collect(Collectors.toList()));
        }
        query.setWhereClause(builder.toString());
        query.setWhereParams(whereParams.toArray());
        // The total is counted before any order clause is set, since ordering does not change the
        // count.
        int entitiesSize = paginationUtils.getEntitiesSize(DataCleanerHistoryEntity.class, query);
        // sortBy must parse as an int: 0 orders by id, 1 puts the newest creation date first, 2
        // puts the oldest first, and any other number leaves the order unset.
        switch (Integer.parseInt(sortBy)) {
            case 0:
                query.setOrderClause("ID ASC");
                break;
            case 1:
                query.setOrderClause("CEO_CREATION_DATE DESC");
                break;
            case 2:
                query.setOrderClause("CEO_CREATION_DATE ASC");
                break;
        }

        // The returned page holds raw entities, so each one is converted below and a new
        // ListPaginationModel keeps the page number and total pages.
        ListPaginationModel model =  paginationUtils.getPaginationObjectByQuery(DataCleanerHistoryEntity.class, query, page, maxCount, entitiesSize);
        List<DataCleanerHistoryModel> resultList = Lists.newArrayList();
        model.getObjList().forEach(el -> {
            resultList.add(entityToModel((DataCleanerHistoryEntity)el));
        });
        return new ListPaginationModel(model.getCurrentPageNum(), model.getTotalPages(), resultList);
    }


    public ListPaginationModel getFilteredResults(Integer taskId, Integer page, String projects, String objects, String status, String rules, String sortBy) {
        // Delegates with maxCount set to null and passes every other argument through unchanged.
        return getFilteredResults(taskId, page, null, projects, objects, status, rules, sortBy);
    }

    private List<String> convertStringToArray(String params) {
        // Splits on commas without trimming, so " A" and "A" are distinct filter values.
        String[] array = params.split(",");
        return Lists.newArrayList(array);
    }

    private String fixSqlQueryParams(int paramSize) {
        // Builds paramSize placeholders joined by commas, so 3 gives "?,?,?"; the substring drops
        // the trailing comma, which needs paramSize to be at least 1.
        String str = "";
        for (int i = 0; i < paramSize; i++) {
            str += "?,";
        }
        return str.substring(0, str.length() - 1);
    }

    private String fixSqlQueryParamsForProject(int paramSize) {
        // Works like fixSqlQueryParams for projects: 2 gives "SPACE LIKE ? OR SPACE LIKE ?" once
        // the four-character trailing " OR " is cut off.
        String str = "";
        for (int i = 0; i < paramSize; i++) {
            str += "SPACE LIKE ? OR ";
        }
        return str.substring(0, str.length() - 4);
    }

    public Map<String, String> getUniqProjectsByTaskId(Integer taskId) {
        // A null task id yields an empty map without querying the DAO.
        if (taskId == null) {
            return new HashMap<>();
        }
       return dataCleanerHistoryDao.getUniqProjectsByTasksId(taskId);
    }

    public void delete(int resultId) {
        dataCleanerHistoryDao.delete(resultId);
    }
}
