/*
 * Works as a thin layer over DataCleanerRuleDao that turns rule entities into DataCleanerRuleModel
 * objects through a single private mapper. Each public method forwards to one DAO call, or to one
 * call per id, and converts what comes back. No state is kept besides the DAO reference.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerRuleEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerRuleDao;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerRuleService {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerRuleService.class);

    private final DataCleanerRuleDao dataCleanerRuleDao;

    @Autowired
    public DataCleanerRuleService(DataCleanerRuleDao dataCleanerRuleDao) {
        this.dataCleanerRuleDao = dataCleanerRuleDao;
    }

    /**
     * Copies every rule column, including its template id and enabled flag, into a fresh model.
     */
    private DataCleanerRuleModel entityToModel(DataCleanerRuleEntity entity) {
        DataCleanerRuleModel model = DataCleanerRuleModel.builder()
                .id(entity.getID())
                .templateId(entity.getTemplateId())
                .enabled(entity.getEnabled())
                .name(entity.getName())
                .searchType(entity.getSearchType())
                .searchString(entity.getSearchString())
                .replaceType(entity.getReplaceType())
                .replaceString(entity.getReplaceString())
                .build();

        return model;
    }

    public DataCleanerRuleModel createRule(DataCleanerRuleModel ruleModel) {
        // The DAO creates and stores the entity, and the model is built from that stored entity,
        // so it carries the id the entity received.
        DataCleanerRuleEntity entity = dataCleanerRuleDao.createEntity( ruleModel.getTemplateId(), ruleModel.isEnabled(),
                ruleModel.getName(), ruleModel.getSearchType(), ruleModel.getSearchString(), ruleModel.getReplaceType(),
                ruleModel.getReplaceString());
        return entityToModel(entity);
    }

    public DataCleanerRuleModel updateRule(int ruleId, DataCleanerRuleModel ruleModel) {
        // No template id is passed, so an update cannot move a rule to another template; the
        // entity the DAO returns is what gets converted.
        DataCleanerRuleEntity entity = dataCleanerRuleDao.updateEntity( ruleId, ruleModel.isEnabled(),
                ruleModel.getName(), ruleModel.getSearchType(), ruleModel.getSearchString(), ruleModel.getReplaceType(),
                ruleModel.getReplaceString());
        return entityToModel(entity);
    }

    public DataCleanerRuleModel getRule(int ruleId) {
        DataCleanerRuleEntity entity = dataCleanerRuleDao.getById(ruleId);
        return entityToModel(entity);
    }

    public void changeRuleState(int ruleId, boolean newState) {
        // true enables the rule and false disables it, each through its own DAO call.
        if(newState) {
            dataCleanerRuleDao.enable(ruleId);
        } else {
            dataCleanerRuleDao.disable(ruleId);
        }
    }

    public void deleteRule(int id) {
        dataCleanerRuleDao.deleteEntity(id);
    }

    public List<DataCleanerRuleModel> getAllRules(){
        return dataCleanerRuleDao.getAllEntities().stream().map(e -> entityToModel(e)).collect(Collectors.toList());
    }

    public List<DataCleanerRuleModel> getRules(int templateId){
        return dataCleanerRuleDao.getRules(templateId).stream().map(e -> entityToModel(e)).collect(Collectors.toList());
    }

    public List<DataCleanerRuleModel> getRules(List<Integer> ruleIds){
        // Does one getRule lookup per id and keeps the order of ruleIds, so duplicate ids give
        // duplicate models.
        return ruleIds.stream().map(ruleId -> getRule(ruleId)).collect(Collectors.toList());
    }

    public List<DataCleanerRuleModel> getEnabledRules(int templateId){
        // Converts the same way as getRules(int), with the DAO limiting the result to enabled
        // rules.
        return dataCleanerRuleDao.getEnabledRules(templateId).stream().map(e -> entityToModel(e)).collect(Collectors.toList());
    }

    public void deleteRulesByTemplateId(int templateId) {
        // Removes every rule of the template in one DAO call.
        dataCleanerRuleDao.deleteEntityByTemplateId(templateId);
    }

}
