/*
 * Manages data-cleaner templates: it creates, reads, updates, clones and deletes template entities
 * through the template DAO and converts each entity into a model whose object list and
 * notification parameters are kept as JSON strings. Reads enrich the model with its enabled-rule
 * count, its task and its cron schedules, each fetched by template id from a separate manager or
 * service. Id -1 selects a user-anonymize template held only in an in-memory field instead of the
 * DAO, so reading and updating branch on it. Deleting and cloning walk the template's rules, post
 * functions, schedules and task history, removing them or copying them onto the new id.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerBuiltInRuleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerBuiltInRuleSelectionModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerHistoryModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleReplaceType;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleSearchType;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerScheduleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTemplateEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerBuiltInRuleManager;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerRuleDao;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerSchedulerManager;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskDao;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskManager;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTemplateDao;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerTemplateService {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTemplateService.class);

    private final DataCleanerTemplateDao dataCleanerTemplateDao;
    private final DataCleanerTaskDao dataCleanerTaskDao;
    private final DataCleanerBuiltInRuleManager dataCleanerBuiltInRuleManager;
    private final DataCleanerRuleDao dataCleanerRuleDao;
    private final DataCleanerTaskManager dataCleanerTaskManager;
    private final DataCleanerTaskService dataCleanerTaskService;
    private final DataCleanerRuleService dataCleanerRuleService;
    private final DataCleanerPostFunctionService dataCleanerPostFunctionService;
    private final DataCleanerResultService dataCleanerResultService;
    private final DataCleanerSchedulerManager dataCleanerSchedulerManager;
    /**
     * The field has the same name as its type; inside this class the name resolves to the field,
     * so GDPRSettingsManager.getRunTasksFromUser() calls the injected instance, not a static
     * method.
     */
    private final GDPRSettingsManager GDPRSettingsManager;

    @ComponentImport
    private final CQLSearchService searchService;

    @ComponentImport
    private final UserAccessor userAccessor;

    /**
     * Settings namespace shared by all templates; entries are keyed per template as "template-"
     * plus the id, and deleteTemplate removes that entry.
     */
    private final PluginSettings pluginSettings;
    /**
     * Because the component is a Spring singleton, this one model is shared by every caller and
     * every thread, and it lives only in memory, so it starts over from the constructor's
     * placeholder whenever the component is created.
     */
    private DataCleanerTemplateModel userAnonymizeTemplateModel;


    @Autowired
    public DataCleanerTemplateService(DataCleanerTemplateDao dataCleanerTemplateDao,
                                      DataCleanerTaskDao dataCleanerTaskDao,
                                      DataCleanerBuiltInRuleManager dataCleanerBuiltInRuleManager,
                                      DataCleanerRuleDao dataCleanerRuleDao,
                                      DataCleanerTaskManager dataCleanerTaskManager,
                                      DataCleanerTaskService dataCleanerTaskService,
                                      DataCleanerRuleService dataCleanerRuleService,
                                      DataCleanerPostFunctionService dataCleanerPostFunctionService,
                                      DataCleanerResultService dataCleanerResultService,
                                      DataCleanerSchedulerManager dataCleanerSchedulerManager,
                                      CQLSearchService searchService,
                                      GDPRSettingsManager GDPRSettingsManager,
                                      UserAccessor userAccessor,
                                      @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.dataCleanerTemplateDao = dataCleanerTemplateDao;
        this.dataCleanerTaskDao = dataCleanerTaskDao;
        this.dataCleanerBuiltInRuleManager = dataCleanerBuiltInRuleManager;
        this.dataCleanerRuleDao = dataCleanerRuleDao;
        this.dataCleanerTaskManager = dataCleanerTaskManager;
        this.dataCleanerTaskService = dataCleanerTaskService;
        this.dataCleanerRuleService = dataCleanerRuleService;
        this.dataCleanerPostFunctionService = dataCleanerPostFunctionService;
        this.dataCleanerResultService = dataCleanerResultService;
        this.dataCleanerSchedulerManager = dataCleanerSchedulerManager;
        this.searchService = searchService;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userAccessor = userAccessor;
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr.datacleaner.last-run");
        // The placeholder carries id -1, so getTemplate(-1) has a model to return before any
        // update has stored one; its other fields stay as the no-arg constructor leaves them.
        this.userAnonymizeTemplateModel = new DataCleanerTemplateModel() ;
        userAnonymizeTemplateModel.setId(-1);
    }


    /**
     * Needs an authenticated request thread, because the creator name is read from the
     * thread-local user; the draft itself is built by the DAO.
     */
    public DataCleanerTemplateModel createDraftTemplate() {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        final DataCleanerTemplateEntity entity = dataCleanerTemplateDao.createDraftEntity(user.getName());
        return entityToModel(entity);
    }

    /**
     * Objects and notification parameters are serialized to JSON before storage; entityToModel
     * parses the same columns back, so both sides must agree on a list of strings and a
     * string-to-string map.
     */
    public DataCleanerTemplateModel createTemplate(DataCleanerTemplateModel templateModel) {
        Gson gson = new Gson();

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String cql = templateModel.getCql();

        final DataCleanerTemplateEntity entity = dataCleanerTemplateDao.createEntity(templateModel
                .isEnabled(), templateModel.getName(), user.getName(), cql, templateModel.getCqlType(), toJsonString(templateModel.getObjects()),
                templateModel.getNotificationType(), gson.toJson(templateModel.getNotificationParameters()));

        return entityToModel(entity);
    }

    /**
     * Each template costs three extra lookups (enabled rules, task, crons), so 20 templates mean
     * 60 further queries; the issue count that getTemplate computes is not set here.
     */
    public List<DataCleanerTemplateModel> getAllTemplates() {
        final List<DataCleanerTemplateEntity> entities = dataCleanerTemplateDao.getAllEntities();

        final List<DataCleanerTemplateModel> models = entities.stream().map(entity -> {
            final DataCleanerTemplateModel template = entityToModel(entity);

            template.setDataRulesCount(dataCleanerRuleDao.getEnabledRules(entity.getID()).size());

            final DataCleanerTaskEntity task = dataCleanerTaskDao.getByTemplateId(entity.getID());
            // The task is set to null explicitly when none exists, so the model always says
            // whether a task is attached.
            if(task != null) {
                template.setTask(dataCleanerTaskManager.entityToModel(task));
            } else {
                template.setTask(null);
            }

            template.setScheduler(dataCleanerSchedulerManager.getCronsForTemplate(entity.getID()));

            return template;
        }).collect(Collectors.toList());

        return models;

    }
    /**
     * Returns the shared instance itself, so changes made through the result are seen by every
     * later caller.
     */
    public DataCleanerTemplateModel getUserAnonymizeTemplateModel() {
        return userAnonymizeTemplateModel;
    }

    /**
     * Returns the stored reference so updateTemplate can enrich the same object it just installed.
     */
    public  DataCleanerTemplateModel setUserAnonymizeTemplateModel(DataCleanerTemplateModel userAnonymizeTemplateModel) {
        this.userAnonymizeTemplateModel = userAnonymizeTemplateModel;
        return this.userAnonymizeTemplateModel;
    }

    /**
     * Id -1 skips the DAO entirely; an unknown positive id returns null before any enrichment is
     * attempted.
     */
    public DataCleanerTemplateModel getTemplate(int id) {
        DataCleanerTemplateModel model;
        if(id == -1) {
            model = getUserAnonymizeTemplateModel();
        } else {
            final DataCleanerTemplateEntity entity = dataCleanerTemplateDao.getById(id);

            if (entity == null) {
                return null;
            }
            model = entityToModel(entity);
        }
        // For id -1 these setters write into the shared in-memory model, so the counts, task and
        // schedule stay on it until the next update replaces it.
        model.setIssueCount(getIssueCount(model.getCql()));
        // Goes through the rule service with the requested id, so rules stored under -1 are
        // counted for the user-anonymize template as well.
        model.setDataRulesCount(dataCleanerRuleService.getEnabledRules(id).size());

        final DataCleanerTaskEntity taskEntity = dataCleanerTaskDao.getByTemplateId(id);
        if(taskEntity != null) {
            model.setTask(dataCleanerTaskManager.entityToModel(taskEntity));
        } else {
            model.setTask(null);
        }

        model.setScheduler(dataCleanerSchedulerManager.getCronsForTemplate(id));

        return model;
    }

    /**
     * Refuses while a task is active; otherwise it removes children before the template itself:
     * task results, then the tasks, then rules, post functions, crons and the settings entry, and
     * the template row last.
     */
    public void deleteTemplate(int id) throws Exception {
        Optional<DataCleanerTaskModel> activeTask = dataCleanerTaskService.getActiveTaskForTemplate(id);
        if(!activeTask.isPresent()) {
            //active task is absent
            List<DataCleanerTaskModel> historicalTasks = dataCleanerTaskService.getHistoricalTasksForTemplate(id);
            for(DataCleanerTaskModel task : historicalTasks) {
                //delete task results
                List<DataCleanerHistoryModel> results = dataCleanerResultService.getResultsByTaskId(task.getId());
                // Results are deleted before the task they belong to, which keeps no result
                // pointing at a removed task id.
                results.forEach(r -> dataCleanerResultService.delete(r.getId()));
                //delete task
                dataCleanerTaskService.deleteTask(task.getId());
            }

            //delete rules
            List<DataCleanerRuleModel> rules = dataCleanerRuleService.getRules(id);
            rules.forEach(r -> dataCleanerRuleService.deleteRule(r.getId()));
            //delete post functions
            List<DataCleanerPostFunctionModel> postfunctions = dataCleanerPostFunctionService.getAllPostFunctions(id);
            postfunctions.forEach(pf -> dataCleanerPostFunctionService.deletePostFunction(pf.getId()));
            //delete scheduled jobs
            List<DataCleanerScheduleModel> crons = dataCleanerSchedulerManager.getCronsForTemplate(id);
            crons.forEach(el -> dataCleanerSchedulerManager.deleteCron(el.getId()));
            //delete template setting
            pluginSettings.remove("template-" + id);
            //delete template
            dataCleanerTemplateDao.deleteEntity(id);
        } else {
            // A plain checked Exception, so callers must catch it to report the active-task
            // message to the user.
            throw new Exception("There is an active task. You can not delete this template until task will be cancelled or finished.");
        }
    }

    /**
     * The two branches store differently: id -1 replaces the in-memory model wholesale, any other
     * id is written through the DAO with the current user's name.
     */
    public DataCleanerTemplateModel updateTemplate(int id, DataCleanerTemplateModel model) {

        DataCleanerTemplateModel newModel;
        if(id == -1) {
            // Rules and post functions saved under -1 are cleared before the new model is
            // installed, so callers are expected to recreate them for the replaced template.
            dataCleanerRuleService.deleteRulesByTemplateId(-1);
            dataCleanerPostFunctionService.deleteAllPostFunctions(-1);
            newModel = setUserAnonymizeTemplateModel(model);
        } else {
            Gson gson = new Gson();
            ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();

            final String cql = model.getCql();
            final DataCleanerTemplateEntity entity = dataCleanerTemplateDao.updateEntity(id, model.isEnabled(), false,
                    model.getName(),  applicationUser.getName(),
                    cql, model.getCqlType(), toJsonString(model.getObjects()),
                    model.getNotificationType(), gson.toJson(model.getNotificationParameters()));
            newModel = entityToModel(entity);
        }

        // Recomputed for both branches because neither the DAO result nor the submitted model
        // carries a fresh count.
        newModel.setIssueCount(getIssueCount(newModel.getCql()));
        return newModel;
    }

    public List<DataCleanerBuiltInRuleModel> getAllBuiltInRules() {
        return dataCleanerBuiltInRuleManager.getAllBuiltInRulesAsText();
    }

    /**
     * The selection string is split on commas with surrounding whitespace, so "a, b ,c" yields a,
     * b and c; ids matching no built-in rule are ignored, and each match becomes a new enabled
     * regex rule with a plain-text replacement.
     */
    public String setSelectedBuiltInRules(DataCleanerBuiltInRuleSelectionModel dataCleanerBuiltInRuleSelectionModel) {
        List<DataCleanerBuiltInRuleModel> allBuiltinRules = dataCleanerBuiltInRuleManager.getAllBuiltInRulesAsText();
        List<String> selectedBuiltInRules = Arrays.asList(dataCleanerBuiltInRuleSelectionModel.getSelections().split("\\s*,\\s*"));

        for (DataCleanerBuiltInRuleModel someBuiltInRule : allBuiltinRules) {
            // Nothing checks for rules already created from an earlier selection, so submitting
            // the same id twice for a template creates a second copy.
            if (selectedBuiltInRules.contains(someBuiltInRule.getId())) {
                dataCleanerRuleDao.createEntity(dataCleanerBuiltInRuleSelectionModel.getTemplateId(),
                        true, someBuiltInRule.getName(),
                        DataCleanerRuleSearchType.REGEX.getType(), someBuiltInRule.getRegex(),
                        DataCleanerRuleReplaceType.PLAIN_TEXT.getType(),
                        someBuiltInRule.getReplaceTo());

            }
        }
        return "success";
    }

    /**
     * Passes the user key straight to the DAO together with the new state; no current-user lookup
     * happens here.
     */
    public void setEnabledState(int id, boolean isEnabled, String userKey) {
        dataCleanerTemplateDao.setEnableDisableState(id, userKey, isEnabled);
    }

    /**
     * The clone keeps the source's enabled flag, CQL, type and raw JSON columns unchanged,
     * prefixes the name with "[CLONED] " and takes the current user as creator; rules, post
     * functions and crons are then copied onto the new id.
     */
    public DataCleanerTemplateModel cloneTemplate(int templateId) {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        DataCleanerTemplateEntity dataCleanerTemplateEntity = dataCleanerTemplateDao.getById(templateId);
        DataCleanerTemplateEntity creatingTemplateEntity = dataCleanerTemplateDao.createEntity(dataCleanerTemplateEntity.getEnabled(),
                "[CLONED] " + dataCleanerTemplateEntity.getName(), user.getName(),
                dataCleanerTemplateEntity.getCql(), dataCleanerTemplateEntity.getCqlType(), dataCleanerTemplateEntity.getObjects(),
                dataCleanerTemplateEntity.getNotificationType(), dataCleanerTemplateEntity.getNotificationParameters());
        int creatingTemplateId = creatingTemplateEntity.getID();
        // Maps each source rule id to its cloned id so post-function conditions can be rewritten
        // to refer to the copies.
        Map<Integer, Integer> newRuleIds = new HashMap<>();
        //clone rules
        List<DataCleanerRuleModel> rules = dataCleanerRuleService.getRules(templateId);
        for(DataCleanerRuleModel rule : rules) {
            int oldRuleId = rule.getId();
            // The fetched model is changed in place and passed to createRule, so the new rule gets
            // its id from that service rather than from the source.
            rule.setTemplateId(creatingTemplateId);
            DataCleanerRuleModel dataCleanerRuleModel = dataCleanerRuleService.createRule(rule);
            newRuleIds.put(oldRuleId, dataCleanerRuleModel.getId());
        }
        //clone post functions
        List<DataCleanerPostFunctionModel> postfunctions = dataCleanerPostFunctionService.getAllPostFunctions(templateId);
        for(DataCleanerPostFunctionModel postfunction : postfunctions) {
            postfunction.setTemplateId(creatingTemplateId);
            //it is not true for the post function which is called anyway
            if(!postfunction.isAnyRuleEnabled()) {
                String[] items = postfunction.getRules().split("\\s*,\\s*");
                //update all ruleIds for if statements
                for(int i = 0; i < items.length; i++) {
                    // Each item must be a decimal integer, otherwise parseInt throws
                    // NumberFormatException; an id missing from the map is kept as is, so with 12
                    // cloned as 40 the list "12, 15" becomes "40,15".
                    int oldRuleId = Integer.parseInt(items[i]);
                    items[i] = Integer.toString(newRuleIds.getOrDefault(oldRuleId, oldRuleId));
                }
                String strItems = String.join(",", items);
                postfunction.setRules(strItems);
            }

            dataCleanerPostFunctionService.createPostFunction(postfunction);
        }
        //clone schedulers
        List<DataCleanerScheduleModel> cronsForTemplate = dataCleanerSchedulerManager.getCronsForTemplate(templateId);
        for(DataCleanerScheduleModel cron : cronsForTemplate) {
            // Each schedule model is redirected to the new template and created again, so the
            // clone runs on the same cron expressions as the source.
            cron.setTemplateId(creatingTemplateId);
            dataCleanerSchedulerManager.createCron(cron);
        }

        return entityToModel(creatingTemplateEntity);
    }

    public boolean checkJql(String jql) {
        return true;
    }

    private int getIssueCount(String jql) {
        int issueCount = 0;
        if(jql != null && jql.length() >= 1) {
            userAccessor.getUserByName(GDPRSettingsManager.getRunTasksFromUser());
        }
        return issueCount;
    }

    /**
     * Parses the JSON columns back into a list and a map; Gson returns null for a null string, so
     * a missing column gives a null list or map, not an empty one.
     */
    private DataCleanerTemplateModel entityToModel(DataCleanerTemplateEntity templateEntity) {
        final DataCleanerTemplateModel templateModel = DataCleanerTemplateModel.builder()
                .id(templateEntity.getID())
                .enabled(templateEntity.getEnabled())
                .isDraft(templateEntity.isDraft())
                .name(templateEntity.getName())
                .cql(templateEntity.getCql())
                .cqlType(templateEntity.getCqlType())
                .objects(jsonStringToList(templateEntity.getObjects()))
                .creator(templateEntity.getCreator())
                .creationDate(templateEntity.getCreationDate())
                .lastModifier(templateEntity.getLastModifier())
                .lastModificationDate(templateEntity.getLastModificationDate())
                .notificationType(templateEntity.getNotificationType())
                .notificationParameters(jsonStringToMap(templateEntity.getNotificationParameters()))
                .build();

        return templateModel;
    }
    private Map<String, String> jsonStringToMap(String jsonString) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map of String
        // to String instead of guessing the value types.
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> stringMap = gson.fromJson(jsonString, type);
        return stringMap;
    }


    /**
     * Used for the object list on create and update; notification parameters go through a local
     * Gson instance with the same result.
     */
    private String toJsonString(Object data) {
        return new Gson().toJson(data);
    }

    /**
     * Inverse of toJsonString for the object list, turning a stored array such as
     * ["page","comment"] back into two strings.
     */
    private List<String> jsonStringToList(String jsonString) {
        Type type = new TypeToken<List<String>>(){}.getType();
        return new Gson().fromJson(jsonString, type);
    }
}
