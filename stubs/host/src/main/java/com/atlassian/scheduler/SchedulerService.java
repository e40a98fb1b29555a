/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import standin.Host;
import standin.Jobs;

/** Runs the jobs for real on the host's thread pool (standin.Jobs). */
public class SchedulerService {
    private final Jobs jobs;

    public SchedulerService(Host host) {
        this.jobs = Jobs.of(host);
    }

    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        jobs.register(jobRunnerKey, jobRunner);
    }

    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        jobs.unregister(jobRunnerKey);
    }

    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        scheduleJob(jobId, jobConfig);
        return jobId;
    }

    /** Replaces any job under this id. */
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        try {
            jobs.schedule(jobId, jobConfig);
        } catch (RejectedExecutionException e) {
            throw new SchedulerServiceException("The scheduler is stopped", e);
        }
    }

    public void unscheduleJob(JobId jobId) {
        jobs.unschedule(jobId);
    }

    /** A new list: callers add to it. */
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.jobsOf(jobRunnerKey);
    }
}
