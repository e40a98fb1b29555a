package de.telnevia.gdpr.newDC.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ExportAsService(LifecycleAware.class)
public class TaskDCJobStarter implements LifecycleAware {
    private static final Logger log = LoggerFactory.getLogger(TaskDCJobStarter.class);

    private final JobRunnerKey SCHEDULED_EVENT_JOB_KEY = JobRunnerKey.of(TackEventDCJob.class.getName());
    private final JobRunnerKey SCHEDULED_JOB_KEY = JobRunnerKey.of(TackDCJob.class.getName());

    @ComponentImport
    private final SchedulerService schedulerService;
    private final TackDCJob tackJob;
    private final TackEventDCJob tackEventJob;

    private static final Long INTERVAL = 5000L;
    private static final Long MIN_DELAY = 15000L;

    /**
     * Spring's DI constructor.
     *
     * @param schedulerService the JIRA Scheduler Service
     * @param tackJob the JIRA Tack job
     * @param tackEventJob the JIRA Tack Event Job
     */
    public TaskDCJobStarter(final SchedulerService schedulerService, final TackDCJob tackJob,
            final TackEventDCJob tackEventJob) {
        this.schedulerService = schedulerService;
        this.tackJob = tackJob;
        this.tackEventJob = tackEventJob;
    }

    /**
     * Registering our jobs. Scheduling every 5 seconds, starting 15 seconds after the start time.
     */
    @Override
    public void onStart() {
        log.info("starting onStart");
        schedulerService.registerJobRunner(SCHEDULED_JOB_KEY, tackJob);
        schedulerService.registerJobRunner(SCHEDULED_EVENT_JOB_KEY, tackEventJob);
        try {
            schedulerService.scheduleJobWithGeneratedId(createJobConfig(SCHEDULED_JOB_KEY));
            schedulerService.scheduleJobWithGeneratedId(createJobConfig(SCHEDULED_EVENT_JOB_KEY));
            log.info("Schedule created");
        } catch (Exception e) {
            log.error("There was a problem in creating the schedule", e);
        }
        log.info("finished onStart");
    }

    /**
     * Method prepares Job Config - setting scheduled on every 5 seconds from specified minDelay.
     *
     * @param jobRunnerKey - key to specific job runner from JobRunnerKey
     * @return new JobConfig for the job runner
     */
    private JobConfig createJobConfig(JobRunnerKey jobRunnerKey) {
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY);
        return JobConfig.forJobRunnerKey(jobRunnerKey)
                .withSchedule(Schedule.forInterval(INTERVAL, firstRun))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
    }

    /**
     * Removing all scheduled jobs of both job runners and unregistering the job runners.
     */
    @Override
    public void onStop() {
        log.info("starting onStop");
        final List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(SCHEDULED_JOB_KEY);
        jobs.addAll(schedulerService.getJobsByJobRunnerKey(SCHEDULED_EVENT_JOB_KEY));
        for (JobDetails job : jobs) {
            schedulerService.unscheduleJob(job.getJobId());
        }

        schedulerService.unregisterJobRunner(SCHEDULED_JOB_KEY);
        schedulerService.unregisterJobRunner(SCHEDULED_EVENT_JOB_KEY);
        log.info("finished onStop");
    }
}
