/*
 * Stores and edits post-function records in Active Objects, each tied to a template id and holding
 * its rule list, notification settings and an enabled flag. Single-record updates, status changes
 * and deletes all start from getById, while template-wide reads and deletes share one query sorted
 * by ascending ID. New records start enabled unless the overload with an explicit flag is used.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerPostFunctionEntity;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerPostFunctionDao extends AbstractEntityDao {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerPostFunctionDao.class);

    @Autowired
    public DataCleanerPostFunctionDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    public DataCleanerPostFunctionEntity getById(int id) {
        return getFirstByField(DataCleanerPostFunctionEntity.class, "ID", id);
    }

    /**
     * All fields are set before one save call, and the enabled flag is always true here.
     */
    public DataCleanerPostFunctionEntity createEntity(int templateId, String name, String rules,
                                                    String notificationType, boolean isAnyRuleEnabled, String notificationParameters) {
        DataCleanerPostFunctionEntity entity = ao.create(DataCleanerPostFunctionEntity.class);
        entity.setTemplateId(templateId);
        entity.setName(name);
        entity.setIsEnabled(true);
        entity.setRules(rules);
        entity.setNotificationType(notificationType);
        entity.setIsAnyRuleEnabled(isAnyRuleEnabled);
        entity.setNotificationParameters(notificationParameters);
        entity.save();
        return entity;
    }

    /**
     * Same as the other createEntity, except that the enabled flag comes from the caller.
     */
    public DataCleanerPostFunctionEntity createEntity(int templateId, String name, String rules,
                                                      String notificationType, boolean isAnyRuleEnabled, String notificationParameters, Boolean isEnabled) {
        DataCleanerPostFunctionEntity entity = ao.create(DataCleanerPostFunctionEntity.class);
        entity.setTemplateId(templateId);
        entity.setName(name);
        entity.setIsEnabled(isEnabled);
        entity.setRules(rules);
        entity.setNotificationType(notificationType);
        entity.setIsAnyRuleEnabled(isAnyRuleEnabled);
        entity.setNotificationParameters(notificationParameters);
        entity.save();
        return entity;
    }

    /**
     * The template id is kept, and enabled is set back to true, so editing a disabled post
     * function turns it on again.
     */
    public DataCleanerPostFunctionEntity updateEntity(int id, String name, String rules,
                                                    String notificationType,
                                                    boolean isAnyRuleEnabled,
                                                    String notificationParameters) {
        DataCleanerPostFunctionEntity entity = getById(id);
        entity.setName(name);
        entity.setIsEnabled(true);
        entity.setRules(rules);
        entity.setNotificationType(notificationType);
        entity.setIsAnyRuleEnabled(isAnyRuleEnabled);
        entity.setNotificationParameters(notificationParameters);
        entity.save();
        return entity;
    }

    /**
     * Runs in a transaction and returns records in ascending ID order; an unknown template gives
     * an empty list.
     */
    public List<DataCleanerPostFunctionEntity> getAllEntitiesByTemplateId(int templateId) {
        DataCleanerPostFunctionEntity[] entities = ao.executeInTransaction(() -> ao.find(DataCleanerPostFunctionEntity.class, Query.select().where("TEMPLATE_ID = ?", templateId).order("ID ASC")));
        return Lists.newArrayList(entities);
    }
    /**
     * Rows must belong to the template, and either have IS_ANY_RULE_ENABLED true or match the
     * rules pattern. With ruleId 3
     * the pattern is "%3%", which also matches stored rules that only contain 13 or 30.
     */
    public List<DataCleanerPostFunctionEntity> getPostFunctionsByTemplateAndRule(int templateId, int ruleId) {
        // the rule id is matched as a substring of the stored rules list
        DataCleanerPostFunctionEntity[] entities = ao.find(DataCleanerPostFunctionEntity.class,
            Query.select().where("IS_ANY_RULE_ENABLED = ? OR TEMPLATE_ID = ? AND RULES LIKE ?", true, templateId, "%" + ruleId + "%").order("ID ASC"));
        // SQL evaluates AND before OR, so rows of other templates with IS_ANY_RULE_ENABLED are left out here
        return Arrays.stream(entities).filter(entity -> entity.getTemplateId() == templateId).collect(Collectors.toList());
    }
    public void deleteEntityById(int id){
        DataCleanerPostFunctionEntity entity = getById(id);
        ao.delete(entity);
    }

    /**
     * Deletes each record of the template with its own ao.delete call, in ascending ID order.
     */
    public void deleteEntitiesByTemplateId(int templateId){
        List<DataCleanerPostFunctionEntity> entities = getAllEntitiesByTemplateId(templateId);
        entities.forEach((e) -> ao.delete(e));
    }
    /**
     * Only the enabled flag changes; the other stored fields stay as they are.
     */
    public void changeEntityStatus(int id, boolean status) {
        DataCleanerPostFunctionEntity entity = getById(id);
        entity.setIsEnabled(status);
        entity.save();
    }
}
