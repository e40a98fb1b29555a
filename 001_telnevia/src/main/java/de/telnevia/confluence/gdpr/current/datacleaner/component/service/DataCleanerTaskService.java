/*
 * Manages the life of data-cleaning tasks through the task DAO and the entity-to-model manager.
 * Tasks are created behind a license check and a one-task-per-template check, and they record the
 * user who asked for them along with JSON metadata built from the template's enabled rules. The
 * class also answers questions about the queue, cancels tasks and flushes the queue. Its
 * hasTaskForStart result tells callers such as the quick anonymizer whether to trigger execution.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerCreateTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleSearchType;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.TaskRequestStatusEnum;
import de.telnevia.confluence.gdpr.component.service.TelneviaLicenseService;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskDao;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskManager;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerTaskService {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskService.class);

    private final DataCleanerTaskDao dataCleanerTaskDao;
    private final DataCleanerRuleService dataCleanerRuleService;
    private final DataCleanerTaskManager dataCleanerTaskManager;
    private final DataCleaner3dPartyAddonService dataCleaner3dPartyAddonService;
    private final TelneviaLicenseService telneviaLicenseService;
    private final GDPRSettingsManager GDPRSettingsManager;
    private final UserAccessor userAccessor;

    @Autowired
    public DataCleanerTaskService(DataCleanerTaskDao dataCleanerTaskDao,
                                  DataCleanerRuleService dataCleanerRuleService,
                                  DataCleanerTaskManager dataCleanerTaskManager,
                                  DataCleaner3dPartyAddonService dataCleaner3dPartyAddonService,
                                  TelneviaLicenseService telneviaLicenseService,
                                  GDPRSettingsManager GDPRSettingsManager,
                                  UserAccessor userAccessor) {
        this.dataCleanerTaskDao = dataCleanerTaskDao;
        this.dataCleanerRuleService = dataCleanerRuleService;
        this.dataCleanerTaskManager = dataCleanerTaskManager;
        this.dataCleaner3dPartyAddonService = dataCleaner3dPartyAddonService;
        this.telneviaLicenseService = telneviaLicenseService;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userAccessor = userAccessor;
    }

    /**
     * The license check runs first, then the check for an existing task. Either one throws before
     * anything is stored.
     */
    public DataCleanerTaskModel createTask(DataCleanerCreateTaskModel createTaskModel, DataCleanerTemplateModel templateModel) throws Exception {

        if (!telneviaLicenseService.isLicenseValid()) {
            throw new Exception("The license is not valid");
        }

        if (dataCleanerTaskDao.hasTaskForTemplate(createTaskModel.getTemplateId())) {
            throw new Exception("Task for this templateId already in queue. You can not create other task");
        }
        // The requester is the logged-in user, or else the configured run-as user. If neither
        // resolves, the task is recorded as "[system]".
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (user == null) {
            user = userAccessor.getUserByName(GDPRSettingsManager.getRunTasksFromUser());
        }

        final String username = user != null ? user.getName() : "[system]";
        List<DataCleanerRuleModel> rules = dataCleanerRuleService.getEnabledRules(createTaskModel.getTemplateId());

        Map<String, Object> rulesData = new HashMap<>();
        Map<String, Object> usersData = new HashMap<>();
        Map<String, Object> otherData = new HashMap<>();
        ArrayList<String> sourceUsers = new ArrayList<String>();
        String targetUser = "";

        // The rules map goes from rule id to rule name. A USER rule adds its search string to the
        // source users, and an ANY_USER rule adds "any user". The target is the replace string of
        // the last such rule, so rules alice→bob and carol→dave give sources "alice, carol" and
        // target "dave".
        for (DataCleanerRuleModel rule : rules) {
            rulesData.put(String.valueOf(rule.getId()), rule.getName());

            if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.USER.getType(), rule.getSearchType())) {
                sourceUsers.add(rule.getSearchString());
                targetUser = rule.getReplaceString();
            } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.ANY_USER.getType(), rule.getSearchType())) {
                sourceUsers.add("any user");
                targetUser = rule.getReplaceString();
            }
        }

        usersData.put("sourceUsers", String.join(", ", sourceUsers));
        usersData.put("targetUser", targetUser);
        // Counts the template's objects and its enabled rules; both are zero for an empty template
        // with no enabled rules.
        otherData.put("numberOfFields", templateModel.getObjects().size());
        otherData.put("numberOfRules", rules.size());

        // The three maps are passed under the keys rules, users and other, and serialized with
        // Gson into the task's metadata string.
        String taskMetaJson = new Gson().toJson(Maps.getMapData("rules", rulesData, "users", usersData, "other", otherData));

        DataCleanerTaskEntity entity = dataCleanerTaskDao.create(
                createTaskModel.getTemplateId(),
                createTaskModel.getType(),
                username,
                taskMetaJson
        );
        // Reloads the row by its ID so the returned model is built from the stored entity, not
        // from the instance that create returned.
        entity = dataCleanerTaskDao.getById(entity.getID());
        return dataCleanerTaskManager.entityToModel(entity);
    }

    public boolean hasTaskForStart() {
        // True only when no task is in progress and the queue holds exactly one task. With zero,
        // or two or more, queued tasks it returns false.
        return dataCleanerTaskDao.getCurrentInProgressTask() == null && dataCleanerTaskDao.getTaskListForStart().size() == 1;
    }

    public Optional<DataCleanerTaskModel> getTaskById(int taskId) {
        DataCleanerTaskEntity dataCleanerTaskEntity = dataCleanerTaskDao.getById(taskId);
        return dataCleanerTaskEntity == null ? Optional.empty() : Optional.of(dataCleanerTaskManager.entityToModel(dataCleanerTaskEntity));
    }

    public Optional<DataCleanerTaskModel> getActiveTaskForTemplate(int templateId) {
        DataCleanerTaskEntity dataCleanerTaskEntity = dataCleanerTaskDao.getActiveTaskForTemplate(templateId);
        Optional<DataCleanerTaskModel> result = dataCleanerTaskEntity == null ? Optional.empty() : Optional.of(dataCleanerTaskManager.entityToModel(dataCleanerTaskEntity));
        return result;
    }

    public List<DataCleanerTaskModel> getHistoricalTasksForTemplate(int templateId) {
        List<DataCleanerTaskEntity> dataCleanerTaskEntities = dataCleanerTaskDao.getHistoricalTasksForTemplate(templateId);
        List<DataCleanerTaskModel> result = dataCleanerTaskManager.entitiesToModels(dataCleanerTaskEntities);
        return result;
    }

    /**
     * Only a NOT_STARTED or IN_PROGRESS task can be cancelled; any other status throws. The cancel
     * reason records the current user's full name and login name.
     */
    public void cancelTask(int templateId) throws Exception {
        DataCleanerTaskEntity entity = dataCleanerTaskDao.getByTemplateId(templateId);
        if (entity == null) {
            throw new Exception("Task with such templateId not found. Nothing cancel.");
        }

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        switch (TaskRequestStatusEnum.getStatus(entity.getStatus())) {
            case NOT_STARTED:
            case IN_PROGRESS:
                dataCleanerTaskDao.cancel(templateId, "Cancelled by " + user.getFullName() + " (" + user.getName() + ")");
                break;
            default:
                throw new Exception("Task already finished. You can not cancel this task.");
        }
    }

    /**
     * Creates the task and then cancels it right away, so the skipped run still leaves a record.
     * createTask's license and duplicate checks still apply and can throw first.
     */
    public void createScheduledCanceledTask(DataCleanerCreateTaskModel taskModel, DataCleanerTemplateModel template) throws Exception {
        createTask(taskModel, template);
        dataCleanerTaskDao.cancel(
                taskModel.getTemplateId(),
                "Scheduled task has been canceled because other task already in progress");
    }

    public List<DataCleanerTaskModel> getCurrentTasks() {
        List<DataCleanerTaskEntity> list = dataCleanerTaskDao.getTaskListForStart();
        return list.stream().map(entity -> dataCleanerTaskManager.entityToModel(entity))
                .collect(Collectors.toList());
    }

    /**
     * Returns null rather than an empty value when the template has no task.
     */
    public DataCleanerTaskModel getLastTask(Integer templateId) {
        final DataCleanerTaskEntity entity = dataCleanerTaskDao.getLastTask(templateId);
        if (entity != null) {
            return dataCleanerTaskManager.entityToModel(entity);
        }
        return null;
    }

    public void deleteTask(int taskId) {
        // The third-party history for the task is removed before the task row itself.
        dataCleaner3dPartyAddonService.deleteHistoryByTaskId(taskId);
        dataCleanerTaskDao.delete(taskId);
    }

    /**
     * Cancels every queued task one by one. It returns the queue size read before cancelling,
     * which is 0 for an empty queue.
     */
    public Integer flushInQueueTasks() {
        final List<DataCleanerTaskEntity> tasks = dataCleanerTaskDao.getTaskListForStart();
        final Integer flushSize = tasks.size();
        for (DataCleanerTaskEntity entity : tasks) {
            dataCleanerTaskDao.cancelTask(entity.getID(), "Canceled by flush request");
        }
        return flushSize;
    }
}
