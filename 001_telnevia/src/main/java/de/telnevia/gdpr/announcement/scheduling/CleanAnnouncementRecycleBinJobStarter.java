/*
 * Registers the recycle-bin job with the Atlassian scheduler when the plugin starts and removes it
 * when the plugin stops. onStart registers the runner under a key derived from the job class name.
 * It then schedules the job to run first 15 seconds later and every day after that, once per
 * cluster. onStop unschedules every job for that key before unregistering the runner. The class is
 * exported as a LifecycleAware service so the platform calls these hooks.
 */
package de.telnevia.gdpr.announcement.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@ExportAsService({LifecycleAware.class})
public class CleanAnnouncementRecycleBinJobStarter implements LifecycleAware {
    private static final Logger log = LoggerFactory.getLogger(CleanAnnouncementRecycleBinJobStarter.class);

    // The key is the job class's fully qualified name. Registration, scheduling and cleanup all go
    // through this one field, so they always agree on the key.
    private final JobRunnerKey SCHEDULED_JOB_KEY = JobRunnerKey.of(CleanAnnouncementRecycleBinJob.class.getName());
    @ComponentImport
    private final SchedulerService schedulerService;
    private final CleanAnnouncementRecycleBinJob jobRunner;

    // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before
    // widening to long.
    private static final long INTERVAL = 1 * 24 * 60 * 60 * 1000;
    // The first run is delayed by 15,000 ms after start.
    private static final int MIN_DELAY = 15 * 1000;

    public CleanAnnouncementRecycleBinJobStarter(SchedulerService schedulerService,
                                                 CleanAnnouncementRecycleBinJob jobRunner) {
        this.schedulerService = schedulerService;
        this.jobRunner = jobRunner;
    }

    @Override
    public void onStart() {
        log.info("starting onStart");
        // The runner is registered before scheduling so that it already exists under this key when
        // the scheduler fires.
        schedulerService.registerJobRunner(SCHEDULED_JOB_KEY, jobRunner);

        try {
            // schedule job to run once a day
            Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY);
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SCHEDULED_JOB_KEY)
                    .withSchedule(Schedule.forInterval(INTERVAL, firstRun))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
            // A fixed id means each onStart replaces the existing job rather than adding a new
            // one, and onStop finds these jobs by runner key.
            schedulerService.scheduleJob(JobId.of(CleanAnnouncementRecycleBinJob.class.getName()), jobConfig);
            log.info("Schedule created");
        } catch (Exception ex) {
            // A scheduling failure is logged at error level, and onStart still completes with
            // the runner registered.
            log.error("There was a problem in creating the schedule", ex);
        }
        log.info("finished onStart");
    }

    @Override
    public void onStop() {
        log.info("starting onStop");
        List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(SCHEDULED_JOB_KEY);
        // Every job for the key is unscheduled first, and only then is the runner unregistered.
        jobs.forEach(job -> schedulerService.unscheduleJob(job.getJobId()));
        schedulerService.unregisterJobRunner(SCHEDULED_JOB_KEY);
        log.info("finished onStop");

    }
}
