/* Stand-in host core (stubs/): the host's job scheduler, running jobs on a thread pool of its own with no user signed in. */
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Jobs and runners live only in memory, one scheduler per host, and each job fires on this JVM.
 * The host's scheduler also stores clustered jobs in its database, so they survive restarts and
 * run once across the cluster.
 */
public class Jobs {
    private static final Logger log = LoggerFactory.getLogger(Jobs.class);
    private static final Map<Host, Jobs> SCHEDULERS = new ConcurrentHashMap<>();

    private final java.util.concurrent.atomic.AtomicInteger threads = new java.util.concurrent.atomic.AtomicInteger();
    /** Named as the host names its scheduler's threads (Caesium-1-n): code looks for them by that name. */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Caesium-1-" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();

    private static final class Job {
        final JobId id;
        final JobConfig config;
        volatile Future<?> next;

        Job(JobId id, JobConfig config) {
            this.id = id;
            this.config = config;
        }
    }

    public static Jobs of(Host host) {
        return SCHEDULERS.computeIfAbsent(host, h -> {
            Jobs jobs = new Jobs();
            h.onStop(() -> {
                SCHEDULERS.remove(h);
                jobs.executor.shutdownNow();
                try {
                    jobs.executor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            return jobs;
        });
    }

    /** Schedules the descriptor's job-config modules; the runner of each is the bean of its job module's class. */
    public static void start(Host host) {
        Jobs scheduler = of(host);
        for (Element config : host.getDescriptor().modules("job-config")) {
            String jobKey = Descriptor.children(config, "job").get(0).getAttribute("key");
            Element job = host.getDescriptor().modules("job").stream().filter(e -> jobKey.equals(e.getAttribute("key"))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no job module " + jobKey));
            Element schedule = Descriptor.children(config, "schedule").get(0);
            String cron = schedule.getAttribute("cron-expression");
            long interval = cron.isEmpty() ? Long.parseLong(schedule.getAttribute("repeat-interval")) : 0;
            JobRunnerKey key = JobRunnerKey.of(jobKey);
            scheduler.register(key, (JobRunner) host.create(host.loadClass(job.getAttribute("class"))));
            scheduler.schedule(JobId.of(config.getAttribute("key")), JobConfig.forJobRunnerKey(key).withSchedule(cron.isEmpty()
                    ? Schedule.forInterval(interval, new Date(System.currentTimeMillis() + interval)) : Schedule.forCronExpression(cron)));
        }
    }

    /** Runs the scheduled job of this job runner key (or job ID) now on the scheduler's threads, and waits for it. */
    public static JobRunnerResponse runNow(Host host, String key) {
        Jobs scheduler = of(host);
        Job job = scheduler.jobs.values().stream().filter(j -> key.equals(j.id.toString()) || key.equals(j.config.getJobRunnerKey().toString()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no job scheduled for " + key));
        try {
            return scheduler.executor.submit(() -> scheduler.run(job)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public void register(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    public void unregister(JobRunnerKey key) {
        runners.remove(key);
    }

    /** Replaces the job of this ID; throws RejectedExecutionException once the host has stopped. */
    public void schedule(JobId id, JobConfig config) {
        Job job = new Job(id, config);
        unschedule(id);
        jobs.put(id, job);
        plan(job, null);
    }

    public void unschedule(JobId id) {
        Job job = jobs.remove(id);
        if (job != null && job.next != null) {
            job.next.cancel(false);
        }
    }

    public List<JobDetails> jobsOf(JobRunnerKey key) {
        return jobs.values().stream().filter(job -> job.config.getJobRunnerKey().equals(key)).map(job -> new JobDetails(job.id)).collect(Collectors.toList());
    }

    private void plan(Job job, Date last) {
        Date next = job.config.getSchedule().nextRunTime(last);
        if (next == null) {
            jobs.remove(job.id, job);
        } else if (jobs.get(job.id) == job) {
            job.next = executor.schedule(() -> {
                if (jobs.get(job.id) == job) {
                    run(job);
                    plan(job, next);
                }
            }, Math.max(0, next.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Here a job whose key has no runner only logs a warning and gives null. The host's scheduler
     * instead records such a run with an unavailable outcome.
     */
    private JobRunnerResponse run(Job job) {
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            log.warn("No job runner {} for job {}", job.config.getJobRunnerKey(), job.id);
            return null;
        }
        AuthenticatedUserThreadLocal.set(null);
        try {
            JobRunnerResponse response = runner.runJob(new JobRunnerRequest(job.id, job.config));
            log.debug("Job {} ran: {}", job.id, response);
            return response;
        } catch (RuntimeException e) {
            log.error("Job " + job.id + " failed", e);
            return JobRunnerResponse.failed(e);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }
}
