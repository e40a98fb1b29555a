/*
 * Converts stored data-cleaner task rows into DataCleanerTaskModel objects, copying each column
 * across and parsing the meta column from a JSON string into a map with Gson.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerTaskManager {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskManager.class);

    private final DataCleanerTaskDao dataCleanerTaskDao;
    private final DataCleanerHistoryDao dataCleanerHistoryDao;

    @Autowired
    public DataCleanerTaskManager(final DataCleanerTaskDao dataCleanerTaskDao, final DataCleanerHistoryDao dataCleanerHistoryDao) {
        this.dataCleanerTaskDao = dataCleanerTaskDao;
        this.dataCleanerHistoryDao = dataCleanerHistoryDao;
    }

    /**
     * A null entity yields a null model rather than an exception.
     */
    public DataCleanerTaskModel entityToModel(final DataCleanerTaskEntity entity) {
        if (entity == null) {
            return null;
        }

        return DataCleanerTaskModel.builder()
                .id(entity.getID())
                .templateId(entity.getTemplateId())

                .creator(entity.getCreator())
                .createDate(entity.getCreateDate())

                .startDate(entity.getStartDate())
                .endDate(entity.getEndDate())
                .status(entity.getStatus())

                .taskType(entity.getTaskType())
                .meta(jsonStringToMap(entity.getMeta()))
                .taskCurrentNum(entity.getTaskCurrentNum())
                .taskTotalNum(entity.getTaskTotalNum())

                .taskMessage(entity.getTaskMessage())
                .foundObjectsCount(entity.getFoundObjectsCount())

                .build();
    }

    /**
     * Each entity goes through entityToModel, so null items become null models and the output
     * keeps the input order and size.
     */
    public List<DataCleanerTaskModel> entitiesToModels(final List<DataCleanerTaskEntity> entities) {
        return entities.stream().map(dataCleanerTaskEntity -> entityToModel(dataCleanerTaskEntity)).collect(Collectors.toList());
    }

    /**
     * Gson turns a JSON object into a map whose number values become Double, so meta {"limit":5}
     * yields limit=5.0. A null string gives a null map. A new Gson instance is built on every
     * call.
     */
    private Map<String, Object> jsonStringToMap(final String jsonString) {
        final Gson gson = new Gson();
        final Type type = new TypeToken<Map<String, Object>>(){}.getType();
        final Map<String, Object> stringMap = gson.fromJson(jsonString,type);

        return stringMap;
    }
}
