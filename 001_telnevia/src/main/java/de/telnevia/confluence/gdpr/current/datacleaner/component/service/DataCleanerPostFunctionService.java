/*
 * Converts post-function records between DataCleanerPostFunctionModel and the entities handled by
 * DataCleanerPostFunctionDao, which does all storage. Notification parameters are kept as a JSON
 * string: create and update serialize the model's map with Gson, and entityToModel parses it back
 * into a Map<String,String>. Lists keep the DAO's order, with each entity converted one at a time.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerPostFunctionEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerPostFunctionDao;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerPostFunctionService {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerPostFunctionService.class);

    private DataCleanerPostFunctionDao dataCleanerPostFunctionDao;

    @Autowired
    public DataCleanerPostFunctionService(DataCleanerPostFunctionDao dataCleanerPostFunctionDao) {
        this.dataCleanerPostFunctionDao = dataCleanerPostFunctionDao;
    }

    public void createPostFunction(DataCleanerPostFunctionModel dataCleanerPostFunctionModel) {
        Gson gson = new Gson();

        // Gson writes a null parameter map as the JSON text "null", which reads back as a null
        // map.
        dataCleanerPostFunctionDao.createEntity(
                dataCleanerPostFunctionModel.getTemplateId(),
                dataCleanerPostFunctionModel.getName(),
                dataCleanerPostFunctionModel.getRules(),
                dataCleanerPostFunctionModel.getNotificationType(),
                dataCleanerPostFunctionModel.isAnyRuleEnabled(),
                gson.toJson(dataCleanerPostFunctionModel.getNotificationParameters()),
                dataCleanerPostFunctionModel.isEnabled());
    }

    public void updatePostFunction(DataCleanerPostFunctionModel dataCleanerPostFunctionModel) {
        Gson gson = new Gson();

        // Update sends the id but not the template id or enabled flag, so a post function stays in
        // its template and its status changes go through changeStatus.
        dataCleanerPostFunctionDao.updateEntity(
                dataCleanerPostFunctionModel.getId(),
                dataCleanerPostFunctionModel.getName(),
                dataCleanerPostFunctionModel.getRules(),
                dataCleanerPostFunctionModel.getNotificationType(),
                dataCleanerPostFunctionModel.isAnyRuleEnabled(),
                gson.toJson(dataCleanerPostFunctionModel.getNotificationParameters()));
    }

    public List<DataCleanerPostFunctionModel> getAllPostFunctions(int templateId) {
        // Each entity becomes a model through entityToModel, which also parses its parameters
        // JSON.
        return dataCleanerPostFunctionDao.getAllEntitiesByTemplateId(templateId).stream().map(this::entityToModel).collect(Collectors.toList());
    }

    public List<DataCleanerPostFunctionModel> getPostFunctionsByTemplateAndRule(int templateId, int ruleId) {
        return dataCleanerPostFunctionDao.getPostFunctionsByTemplateAndRule(templateId, ruleId).stream().map(this::entityToModel).collect(Collectors.toList());
    }

    public void deletePostFunction(int id) {
        dataCleanerPostFunctionDao.deleteEntityById(id);
    }

    public void deleteAllPostFunctions(int templateId) {
        dataCleanerPostFunctionDao.deleteEntitiesByTemplateId(templateId);
    }

    public void changeStatus(int id, boolean status) {
        dataCleanerPostFunctionDao.changeEntityStatus(id, status);
    }

    private Map<String,String> jsonStringToMap(String jsonString) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic Map<String,String> type at run time,
        // which a plain Map.class would lose.
        Type type = new TypeToken<Map<String, String>>(){}.getType();

        // A JSON object such as {"mode":"mail"} becomes a one-entry map, and a null input gives a
        // null map.
        Map<String,String> stringMap = gson.fromJson(jsonString, type);

        return stringMap;
    }

    private DataCleanerPostFunctionModel entityToModel(DataCleanerPostFunctionEntity element) {
        // Arguments follow the model constructor's order, which differs from createEntity: id and
        // template id first, then name, enabled flag, rules, notification type, any-rule flag and
        // parsed parameters.
        return new DataCleanerPostFunctionModel(
                element.getID(),
                element.getTemplateId(),
                element.getName(),
                element.getIsEnabled(),
                element.getRules(),
                element.getNotificationType(),
                element.getIsAnyRuleEnabled(),
                jsonStringToMap(element.getNotificationParameters())
        );
    }
}
