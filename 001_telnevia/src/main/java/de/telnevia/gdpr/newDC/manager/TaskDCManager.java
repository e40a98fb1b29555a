/*
 * Manages data-cleaner tasks: it turns TaskDCEntity rows from TaskDCDao into TaskDCModel objects,
 * with the nested template converted by TemplateDCManager, and delegates status changes, counts
 * and lookups to the DAO. Running a task goes through the Atlassian scheduler. runTask registers a
 * one-shot job runner per task that calls ExecuteDCService.execute, then schedules it once for the
 * cluster. After construction the manager hands itself to the execute service, so that service
 * holds a reference to it.
 */
package de.telnevia.gdpr.newDC.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import de.telnevia.gdpr.newDC.ao.TaskDCEntity;
import de.telnevia.gdpr.newDC.dao.TaskDCDao;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.newDC.manager.AbstractTaskDCManager;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCStatus;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCType;
import de.telnevia.gdpr.shared.newDC.service.ExecuteDCService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class TaskDCManager extends AbstractTaskDCManager {

    private final TaskDCDao taskDao;
    private final TemplateDCManager templateManager;
    private final ExecuteDCService executeService;
    @ComponentImport
    private final SchedulerService schedulerService;

    /**
     * Runs after injection, so executeService receives the fully built manager here rather than
     * through a constructor.
     */
    @PostConstruct
    public void init() {
        executeService.setTaskManager(this);
    }

    public TaskDCManager(TaskDCDao taskDao,
                         TemplateDCManager templateManager,
                         ExecuteDCService executeService,
                         SchedulerService schedulerService) {
        this.taskDao = taskDao;
        this.templateManager = templateManager;
        this.executeService = executeService;
        this.schedulerService = schedulerService;
    }

    /**
     * A null entity maps to null, which getCurrentInProgressTask and getNextTaskForStart pass on
     * when the DAO finds none. meta is stored as JSON and parsed into a String-to-Object HashMap,
     * and the raw Map cast fits it to the builder.
     */
    private TaskDCModel entityToModel(TaskDCEntity entity) {
        if (entity == null) {
            return null;
        }

        return TaskDCModel.builder()
                .id(entity.getID())
                .template(templateManager.entityToModel(entity.getTemplate()))
                .templateVersion(entity.getTemplateVersion())
                .creator(entity.getCreator())
                .createDate(entity.getCreateDate())
                .startDate(entity.getStartDate())
                .endDate(entity.getEndDate())
                .duration(entity.getDuration())
                .status(entity.getStatus())
                .taskType(entity.getTaskType())
                .meta((Map) GDPRJsonUtils.fromJson(entity.getMeta(), GDPRJsonUtils.HASHMAP_STRING_OBJECT_TYPE))
                .taskCurrentNum(entity.getTaskCurrentNum())
                .taskTotalNum(entity.getTaskTotalNum())
                .taskAffectedNum(entity.getTaskAffectedNum())
                .foundObjectsCount(entity.getFoundObjectsCount())
                .skippedIssueCount(entity.getSkippedIssueCount())
                .taskMessage(entity.getTaskMessage())
                .lastUpdateTime(entity.getLastUpdateTime())
                .parentContentId(entity.getParentContentId())
                .build();
    }

    public void findAll() {
        taskDao.findAllStream();
    }

    /**
     * Keeps the DAO's order, one model per entity.
     */
    private List<TaskDCModel> entitiesToModels(List<TaskDCEntity> entities) {
        return entities.stream().map(this::entityToModel).collect(Collectors.toList());
    }

    @Override
    public TaskDCModel getCurrentInProgressTask(TaskDCType type) {
        // First task of this type in IN_PROGRESS status, as the DAO picks it.
        return entityToModel(taskDao.getFirstFilteredTask(TaskDCStatus.IN_PROGRESS.getCode(), type.getCode()));
    }

    @Override
    public void setLastUpdateTime(Integer taskId) {
        taskDao.setLastUpdateTime(taskId);
    }

    @Override
    public void cancelTask(Integer taskId, String message) {
        taskDao.cancelTask(taskId, message);
    }

    @Override
    public TaskDCModel getNextTaskForStart(TaskDCType type) {
        // Same lookup as getCurrentInProgressTask, but for NOT_STARTED tasks.
        return entityToModel(taskDao.getFirstFilteredTask(TaskDCStatus.NOT_STARTED.getCode(), type.getCode()));
    }

    @Override
    public void runTask(TaskDCModel task) {
        // One runner key per task, so task 42 gets DATA_CLEANER_JOB_KEY + "-42" and runners for
        // different tasks do not replace each other.
        JobRunnerKey runnerKey = JobRunnerKey.of(DATA_CLEANER_JOB_KEY + "-" + task.getId());
        schedulerService.registerJobRunner(runnerKey, new JobRunner() {
            @Nullable
            @Override
            public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
                // The runner unregisters itself in finally, so its key is released whether execute
                // returns or throws. An exception skips the success response and reaches the
                // scheduler.
                try {
                    executeService.execute(task);
                } finally {
                    schedulerService.unregisterJobRunner(runnerKey);
                }
                return JobRunnerResponse.success();
            }
        });
        // RUN_ONCE_PER_CLUSTER makes a single node run the job, and Schedule.runOnce(null) asks
        // for one run as soon as possible.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(runnerKey).
                withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).
                withSchedule(Schedule.runOnce(null));

        try {
            schedulerService.scheduleJobWithGeneratedId(jobConfig);
        } catch (SchedulerServiceException sse) {
            // If scheduling fails, the template's task is cancelled with the scheduler's message,
            // and the error is rethrown as a bad-request exception.
            taskDao.cancelTaskByTemplated(task.getTemplate().getId(), sse.getMessage());
            throw new GDPRBadRequestException(sse.getMessage());
        }
    }

    @Override
    public TaskDCModel cancelTaskByTemplated(Integer templateId, String message) {
        // Cancellation is keyed by template, not by task id, and the updated task comes back as a
        // model.
        return entityToModel(taskDao.cancelTaskByTemplated(templateId, message));
    }

    @Override
    public List<TaskDCModel> getHistoricalTasksForTemplate(Integer templateId) {
        return entitiesToModels(taskDao.getHistoricalTasksForTemplate(templateId));
    }

    @Override
    public boolean hasTaskForTemplate(Integer templateId) {
        return taskDao.hasTaskForTemplate(templateId);
    }

    @Override
    public TaskDCModel createTask(Integer templateId, String username, Integer type) {
        return entityToModel(taskDao.createTask(templateId, username, type));
    }

    @Override
    public List<TaskDCModel> getTaskListForStart() {
        // Returns all NOT_STARTED tasks of every type, unlike getNextTaskForStart, which returns
        // one task of a given type.
        return entitiesToModels(taskDao.getTaskListByStatus(TaskDCStatus.NOT_STARTED.getCode()));
    }

    @Override
    public TaskDCModel start(Integer taskId) {
        return entityToModel(taskDao.start(taskId));
    }

    @Override
    public TaskDCModel failed(Integer taskId, String errorMessage) {
        return entityToModel(taskDao.failed(taskId, errorMessage));
    }

    @Override
    public TaskDCModel finish(Integer taskId, int affectedNum, int skipNum, String finishMessage) {
        // Passes the affected and skipped counts with the message to the DAO's finish and returns
        // the resulting task.
        return entityToModel(taskDao.finish(taskId, affectedNum, skipNum, finishMessage));
    }

    @Override
    public void setFoundObjectsCount(Integer taskId, Integer historyEntitiesCountByJobId) {
        // Stores a found-objects count that the caller has already computed.
        taskDao.setFoundObjectsCount(taskId, historyEntitiesCountByJobId);
    }

    @Override
    public Integer getTasksCountForTemplate(int templateId) {
        return taskDao.getTaskCountForTemplate(templateId);
    }

    @Override
    public List<TaskDCModel> getAllTasksForRemoving(int templateId) {
        // Returns the tasks the DAO selects for removal for this template, as models.
        return entitiesToModels(taskDao.getAllTasksForRemovingByTemplateId(templateId));
    }

    @Override
    public void delete(Integer taskId) {
        taskDao.delete(taskId);
    }
}
