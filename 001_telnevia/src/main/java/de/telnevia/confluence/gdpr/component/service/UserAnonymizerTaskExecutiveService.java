/*
 * Starts UserAnonymizerService.execute in the background through the Atlassian scheduler as a
 * one-time job. Each call registers a job runner under its own random key and schedules it to run
 * once on the local node. The runner removes itself when done. The calling user is captured on the
 * request thread and handed to the job, because the scheduler thread does not carry it.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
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

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class UserAnonymizerTaskExecutiveService {

    @ComponentImport
    private final SchedulerService schedulerService;
    private final UserAnonymizerService userAnonymizerService;

    public UserAnonymizerTaskExecutiveService(SchedulerService schedulerService, UserAnonymizerService userAnonymizerService) {
        this.schedulerService = schedulerService;
        this.userAnonymizerService = userAnonymizerService;
    }

    public void executeIfExists(Map<String, String> configurationMap) {
        // A random suffix gives each request its own runner key, so several submissions don't
        // replace each other's runner.
        final JobRunnerKey jobRunnerKey = JobRunnerKey.of("telnevia-gdpr-user-anonymizer-job-runner-" + UUID.randomUUID());
        // Read here on the request thread, because AuthenticatedUserThreadLocal is empty on the
        // scheduler's worker thread.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        schedulerService.registerJobRunner(jobRunnerKey, new JobRunner() {
            @Nullable
            @Override
            public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
                try {
                    userAnonymizerService.execute(configurationMap, user);
                } finally {
                    // Runs even if execute throws: it clears the user from the pooled worker
                    // thread and unregisters this one-time runner.
                    AuthenticatedUserThreadLocal.reset();
                    schedulerService.unregisterJobRunner(jobRunnerKey);
                }
                return JobRunnerResponse.success();
            }
        });

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.runOnce(null));
        try {
            schedulerService.scheduleJobWithGeneratedId(jobConfig).toString();
        } catch (SchedulerServiceException sse) {
            // When scheduling fails, the runner is unregistered so it does not stay registered,
            // and the checked exception is rethrown unchecked.
            schedulerService.unregisterJobRunner(jobRunnerKey);
            throw new SchedulerRuntimeException(sse.getMessage(), sse);
        }
    }
}
