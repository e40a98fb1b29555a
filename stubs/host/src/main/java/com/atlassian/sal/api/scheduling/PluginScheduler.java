/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.scheduling;

import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.Map;

import standin.Host;
import standin.Jobs;

/** Each run creates the job class anew and hands it the job's data map; the job name is its runner key and ID. */
public class PluginScheduler {
    private final Jobs jobs;

    public PluginScheduler(Host host) {
        this.jobs = Jobs.of(host);
    }

    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval) {
        JobRunnerKey key = JobRunnerKey.of(jobKey);
        jobs.register(key, request -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return JobRunnerResponse.success();
        });
        jobs.schedule(JobId.of(jobKey), JobConfig.forJobRunnerKey(key).withSchedule(Schedule.forInterval(repeatInterval, startTime)));
    }

    public void unscheduleJob(String jobKey) {
        jobs.unschedule(JobId.of(jobKey));
        jobs.unregister(JobRunnerKey.of(jobKey));
    }
}
