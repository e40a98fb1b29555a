/*
 * Starts the next data-cleaning task as a one-off scheduler job on the local node. It first
 * applies the task timeout to the task currently in progress. A new job is launched only when no
 * task was in progress. The next task comes from the DAO's queue, or else from the cron scheduler
 * service. The job calls the execute service for that template and then removes its own job
 * runner.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerRuntimeException;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskDao;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerTaskExecutionService {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskExecutionService.class);

    private final DataCleaner3dPartyAddonService dataCleaner3dPartyAddonService;
    private final DataCleanerExecuteService dataCleanerExecuteService;
    private final DataCleanerTaskDao dataCleanerTaskDao;
    private final DataCleanerSchedulerService dataCleanerSchedulerService;
    private final GDPRSettingsManager GDPRSettingsManager;
    /**
     * Used only to format the two timestamps in the debug log.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");

    @ComponentImport
    private SchedulerService schedulerService;
    /**
     * The template id is appended to give each template its own runner key, for example
     * "...-job-runner-5".
     */
    private final static String DATA_CLEANER_JOB_KEY = "telnevia-gdpr-data-cleaner-job-runner";
    /**
     * Milliseconds in one minute; it is multiplied by the configured timeout in minutes.
     */
    private final static long MINUTES_TIMEOUT = 60000;

    @Autowired
    public DataCleanerTaskExecutionService(DataCleaner3dPartyAddonService dataCleaner3dPartyAddonService,
                                           DataCleanerExecuteService dataCleanerExecuteService,
                                           DataCleanerTaskDao dataCleanerTaskDao,
                                           DataCleanerSchedulerService dataCleanerSchedulerService,
                                           GDPRSettingsManager GDPRSettingsManager,
                                           SchedulerService schedulerService) {
        this.dataCleaner3dPartyAddonService = dataCleaner3dPartyAddonService;
        this.dataCleanerExecuteService = dataCleanerExecuteService;
        this.dataCleanerTaskDao = dataCleanerTaskDao;
        this.dataCleanerSchedulerService = dataCleanerSchedulerService;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.schedulerService = schedulerService;
    }


    public void executeIfExists() {
        // Third-party entities are checked for timeout before the task queue is looked at.
        dataCleaner3dPartyAddonService.validateEntitiesForTimeout();

        DataCleanerTaskEntity task = dataCleanerTaskDao.getCurrentInProgressTask();
        Integer timeout = GDPRSettingsManager.getTaskTimeout();
        log.debug("Timeout(min): " + timeout);

        if (task != null) {
            // A task with no update time is stamped with the current time, so its timeout window
            // starts from this check.
            if (task.getLastUpdateTime() == null) {
                dataCleanerTaskDao.setLastUpdateTime(task.getID(), System.currentTimeMillis());
            }

            Date currentDate = new Date(System.currentTimeMillis());
            Date taskLastUpdateDate = new Date(task.getLastUpdateTime());
            log.debug("Current date: " + dateFormat.format(currentDate));
            log.debug("Task last update date: " + dateFormat.format(taskLastUpdateDate));

            // With a timeout of 30, the limit is 60000 × 30 = 1,800,000 ms, so a task last updated
            // 31 minutes ago is cancelled.
            if ((System.currentTimeMillis() - task.getLastUpdateTime()) > MINUTES_TIMEOUT * timeout) {
                dataCleanerTaskDao.cancelTask(task.getID(), "Cancelled by timeout");
            }
        }

        // The method returns whenever a task was found, even one just cancelled by timeout; the
        // next task starts only on a later call.
        if (task != null) {
            return;
        }
        // Queued tasks come before cron tasks, and the cron service is asked only when the queue
        // has no task ready to start.
        final DataCleanerTaskEntity entity = dataCleanerTaskDao.getNextTaskForStart();
        Integer templateIdTmp;
        if (entity == null) {
            final DataCleanerTaskModel model = dataCleanerSchedulerService.getOrCreateNextCronTask();
            if (model == null) {
                return;
            }
            templateIdTmp = model.getTemplateId();
        } else {
            templateIdTmp = entity.getTemplateId();
        }

        final Integer templateId = templateIdTmp;
        // A runner key per template keeps runners for different templates from colliding while one
        // is still registered.
        JobRunnerKey runnerKey = JobRunnerKey.of(DATA_CLEANER_JOB_KEY + "-" + templateId);
        schedulerService.registerJobRunner(runnerKey, new JobRunner() {
            @Nullable
            @Override
            public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
                try {
                    dataCleanerExecuteService.execute(templateId);
                } finally {
                    AuthenticatedUserThreadLocal.reset();
                    schedulerService.unregisterJobRunner(runnerKey);
                }
                // Success is reported only when execute returns normally; an exception from it
                // leaves runJob without a response.
                return JobRunnerResponse.success();
            }
        });
        // A one-off job on this node, started right away
        JobConfig jobConfig = JobConfig.forJobRunnerKey(runnerKey).withRunMode(RunMode.RUN_LOCALLY).withSchedule(Schedule.runOnce(null));

        try {
            schedulerService.scheduleJobWithGeneratedId(jobConfig).toString();
        } catch (SchedulerServiceException sse) {
            dataCleanerTaskDao.cancel(templateId, sse.getMessage());
            throw new SchedulerRuntimeException(sse.getMessage(), sse);
        }
    }

    public DataCleanerTaskModel getCurrentStatus() {
        return dataCleanerExecuteService.status();
    }
}
