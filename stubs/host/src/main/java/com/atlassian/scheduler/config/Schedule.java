/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler.config;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Date;

public final class Schedule {
    private static final CronParser CRON = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private final Date firstRunTime;
    private final long interval;
    private final ExecutionTime cron;

    private Schedule(Date firstRunTime, long interval, ExecutionTime cron) {
        this.firstRunTime = firstRunTime;
        this.interval = interval;
        this.cron = cron;
    }

    /** One run at that time (null: now). */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(runTime, 0, null);
    }

    /** Runs from the first run time (null: now) every interval; an interval of 0 runs once. */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(firstRunTime, intervalInMillis, null);
    }

    /** Runs at the times of a Quartz cron expression. */
    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(null, 0, ExecutionTime.forCron(CRON.parse(cronExpression)));
    }

    /** For the host's scheduler: the run after the one at lastRun (null: the first run), or null when there is none. */
    public Date nextRunTime(Date lastRun) {
        if (cron != null) {
            return cron.nextExecution(ZonedDateTime.now()).map(time -> Date.from(time.toInstant())).orElse(null);
        }
        if (lastRun == null) {
            return firstRunTime != null ? firstRunTime : new Date();
        }
        return interval > 0 ? new Date(Math.max(lastRun.getTime() + interval, System.currentTimeMillis())) : null;
    }
}
