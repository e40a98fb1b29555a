/*
 * Decides on each call which scheduled data-cleaner templates are due and creates at most one task
 * from them. The last run time of each template is kept in a plugin settings namespace under
 * "template-<id>" as a millisecond string. It is compared with the latest execution time derived
 * from the schedule's cron expression. Further due schedules in the same pass are recorded as
 * cancelled tasks. A template whose last three tasks ended FAILED or ABORTED has all its schedules
 * disabled, and no new task is made for it.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerCreateTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerScheduleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.TaskRequestStatusEnum;
import de.telnevia.confluence.gdpr.component.manager.CronManager;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerSchedulerManager;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskDao;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerSchedulerService.class);

    private final DataCleanerSchedulerManager dataCleanerSchedulerManager;
    private final DataCleanerTaskService dataCleanerTaskService;
    private final DataCleanerTemplateService dataCleanerTemplateService;
    private final CronManager cronExpressionsManager;
    private final DataCleanerSchedulerManager schedulerManager;
    private final DataCleanerTaskDao dataCleanerTaskDao;
    private final PluginSettings pluginSettings;

    @Autowired
    public DataCleanerSchedulerService(DataCleanerSchedulerManager dataCleanerSchedulerManager, DataCleanerTaskService dataCleanerTaskService,
                                       DataCleanerTemplateService dataCleanerTemplateService,
                                       CronManager cronExpressionsManager, DataCleanerSchedulerManager schedulerManager,
                                       DataCleanerTaskDao dataCleanerTaskDao,
                                       @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.dataCleanerSchedulerManager = dataCleanerSchedulerManager;
        this.dataCleanerTaskService = dataCleanerTaskService;
        this.dataCleanerTemplateService = dataCleanerTemplateService;
        this.cronExpressionsManager = cronExpressionsManager;
        this.schedulerManager = schedulerManager;
        this.dataCleanerTaskDao = dataCleanerTaskDao;
        // All last-run entries share this settings namespace, and the per-template keys are built
        // inside getOrCreateNextCronTask.
        pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr.datacleaner.last-run");
    }

    public DataCleanerTaskModel getOrCreateNextCronTask() {
        log.debug("> getOrCreateNextCronTask");
        DataCleanerTaskModel newTask = null;
        List<DataCleanerScheduleModel> activeTasks = dataCleanerSchedulerManager.getActiveScheduledTasks();
        for (DataCleanerScheduleModel task : activeTasks) {

            log.debug("> checking task for templateId=" + task.getTemplateId());
            Long lastExecutionByCron = cronExpressionsManager.getLastExecutionInMillis(task.getCron());
            Object lastExecutionObject = pluginSettings.get("template-" + task.getTemplateId());
            // The first time a template is seen, the current time is stored and the template is
            // skipped, so a new schedule never runs in the pass where it is first noticed.
            if(lastExecutionObject == null) {
                pluginSettings.put("template-" + task.getTemplateId(), "" + new Date().getTime());
                continue;
            }
            // Stored values are strings, so they are parsed back to milliseconds here.
            Long lastExecutionByTask = Long.parseLong((String) lastExecutionObject);
            log.debug(">> lastExecutionByCron=" + new Date(lastExecutionByCron));
            log.debug(">> lastExecutionByTask=" + new Date(lastExecutionByTask));
            log.debug(">>> shouldStartTask?=" + (lastExecutionByCron > lastExecutionByTask));
            // isExecutionTimeComes decides from the cron's last firing and this template's stored
            // run whether the schedule is due.
            if (cronExpressionsManager.isExecutionTimeComes(lastExecutionByCron, lastExecutionByTask)) {
                log.debug(">> hasNewTask="+ (newTask != null) + (newTask!=null?", cancelling this task":", creating task for execution"));
                try {
                    // The stored time is updated before the task is created, so the schedule is
                    // not picked again on the next call even if the creation below throws.
                    pluginSettings.put("template-" + task.getTemplateId(), "" + new Date().getTime());
                    DataCleanerTemplateModel template = dataCleanerTemplateService.getTemplate(task.getTemplateId());
                    // Only the first due schedule in a pass yields the returned task, and each
                    // later one gets a cancelled task record.
                    if (newTask == null) {
                        // When the failure check disables the schedules, no task is created and
                        // newTask stays null, so a later due schedule in the same pass can still
                        // become the returned task.
                        if(!switchOffScheduler(task)) {
                            newTask = dataCleanerTaskService.createTask(DataCleanerCreateTaskModel.builder()
                                    .templateId(template.getId()).templateType(template.getTemplateType())
                                    .type(task.getTaskType()).build(), template);
                        }
                    } else {
                        dataCleanerTaskService.createScheduledCanceledTask(DataCleanerCreateTaskModel.builder()
                                .templateId(task.getTemplateId()).templateType(template.getTemplateType())
                                .type(task.getTaskType()).build(), template);
                    }
                } catch (Exception e) {
                    // An exception for one schedule is printed and the loop moves on to the next
                    // schedule.
                    e.printStackTrace();
                }
            }
        }
        log.debug("> result="+ newTask);
        // Null when nothing was due, every due schedule was switched off, or task creation failed.
        return newTask;
    }

    private boolean switchOffScheduler(DataCleanerScheduleModel task) {
        List<DataCleanerTaskEntity> taskList = dataCleanerTaskDao.getHistoricalTasksForTemplate(task.getTemplateId());
        // Three failed or aborted tasks in a row disable every cron of the template, and the
        // caller then skips task creation.
        if (hasDefinedFailedTasks(taskList, 3)) {
            List<DataCleanerScheduleModel> cronsForTemplate = dataCleanerSchedulerManager.getCronsForTemplate(task.getTemplateId());
            for (DataCleanerScheduleModel entity : cronsForTemplate) {
                entity.setEnabled(false);
                // Each schedule is saved separately with enabled set to false.
                dataCleanerSchedulerManager.updateCron(entity.getId(), entity);
            }
            return true;
        }
        return false;
    }

    /**
     * Если N последних тасков одной группы имеют статус FAILED or ABORTED
     */
    private boolean hasDefinedFailedTasks(List tasks, Integer numberFailedTasks) {
        // With fewer tasks than required it never reports failure. Otherwise the tail of the list
        // is checked: with 5 tasks and 3 required, indices 2 to 4 are examined, and all three must
        // be FAILED or ABORTED because only then can counter reach 3.
        if (tasks.size() < numberFailedTasks) {
            return false;
        }
        Integer counter = 0;
        List<DataCleanerTaskEntity> lastElements = tasks.subList(tasks.size() - numberFailedTasks, tasks.size());
        for (DataCleanerTaskEntity entity : lastElements) {
            counter += (entity.getStatus() == TaskRequestStatusEnum.ABORTED.getCode() || entity.getStatus() == TaskRequestStatusEnum.FAILED.getCode()) ? 1 : 0;
        }
        return counter >= numberFailedTasks;
    }
}
