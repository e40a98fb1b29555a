/*
 * Interprets Quartz cron expressions with the cron-utils library: it validates them, describes
 * them in English, and finds the last and next scheduled times relative to the current clock.
 * Every method builds its own Quartz parser, so the class keeps no state between calls. The
 * interval check compares the gap between two consecutive runs with a fixed minimum.
 * isExecutionTimeComes compares the last scheduled time with the time a task last ran to decide
 * whether a run is due.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CronManager {

    public final Logger log = LoggerFactory.getLogger(CronManager.class);
    /**
     * Minimum gap, in seconds, that isCronDurationValid requires between runs.
     */
    private static final Long TIME_BETWEEN_EXECUTIONS = 3500L;

    /**
     * Parse and validation errors both land in the catch and yield false, so null or malformed
     * expressions never throw from here.
     */
    public boolean isCronValid( String cronExpression ){
        try{
            CronDefinition cronDefinition =
                    CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
            CronParser parser = new CronParser(cronDefinition);
            Cron quartzCron = parser.parse(cronExpression);
            quartzCron.validate();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike isCronValid, parse errors propagate, and each Optional.get throws
     * NoSuchElementException if no such execution exists. The next execution, the two durations,
     * the description and their sum only go to the debug log; only the last execution is returned.
     */
    public ZonedDateTime getLastExecution( String cronExpression ){
        ZonedDateTime now = ZonedDateTime.now();

        CronDefinition cronDefinition =
                CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
        CronParser parser = new CronParser(cronDefinition);
        ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExpression));

        Optional<ZonedDateTime> lastExecutionOpt = executionTime.lastExecution(now);
        ZonedDateTime lastExecution = lastExecutionOpt.get();
        log.debug("lastExecution = " + lastExecution);

        Optional<ZonedDateTime> nextExecutionOpt = executionTime.nextExecution(now);
        ZonedDateTime nextExecution = nextExecutionOpt.get();
        log.debug("nextExecution = " + nextExecution);

        Optional<Duration> timeFromLastExecutionOpt = executionTime.timeFromLastExecution(now);
        Duration timeFromLastExecution = timeFromLastExecutionOpt.get();
        log.debug("timeFromLastExecution = " + timeFromLastExecution);

        Optional<Duration> timeToNextExecutionOpt = executionTime.timeToNextExecution(now);
        Duration timeToNextExecution = timeToNextExecutionOpt.get();
        log.debug("timeToNextExecution = " + timeToNextExecution);

        CronDescriptor descriptor = CronDescriptor.instance(Locale.UK);
        String description = descriptor.describe(parser.parse(cronExpression));
        log.debug("description = " + description);

        long totalDuration = timeFromLastExecution.toMillis() + timeToNextExecution.toMillis();
        log.debug("totalDuration = " + totalDuration );

        return lastExecution;
    }

    /**
     * Same last-execution lookup without the logging, returned as epoch milliseconds for
     * comparison in isExecutionTimeComes.
     */
    public long getLastExecutionInMillis( String cronExpression ){
        CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExpression));
        Optional<ZonedDateTime> lastExecutionOpt = executionTime.lastExecution(ZonedDateTime.now());
        ZonedDateTime lastExecution = lastExecutionOpt.get();
        return lastExecution.toInstant().toEpochMilli();
    }

    public long getSecondsBetweenExecution(String cronExpression) {
        CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExpression));

        ZonedDateTime now = ZonedDateTime.now();
        // walk consecutive executions over one year and keep the shortest interval between two
        // of them; the walk stops early once an interval is not above the minimum.
        // Example for the hourly expression "0 0 * * * ?": every interval is 3600 seconds.
        ZonedDateTime current = executionTime.nextExecution(now).get();
        ZonedDateTime following = executionTime.nextExecution(current).get();
        ZonedDateTime end = current.plusYears(1);
        long minSeconds = Duration.between(current, following).getSeconds();
        while (minSeconds > TIME_BETWEEN_EXECUTIONS && !following.isAfter(end)) {
            current = following;
            Optional<ZonedDateTime> nextExec = executionTime.nextExecution(current);
            if (!nextExec.isPresent()) {
                break;
            }
            following = nextExec.get();
            minSeconds = Math.min(minSeconds, Duration.between(current, following).getSeconds());
        }
        return minSeconds;
    }

    public boolean isCronDurationValid(String cronExpression){
        // An hourly schedule gives 3600 and passes; any schedule whose runs are 3500 seconds apart
        // or closer fails.
        long secondsBetweenExecution = getSecondsBetweenExecution(cronExpression);
        return secondsBetweenExecution > TIME_BETWEEN_EXECUTIONS;
    }

    public ZonedDateTime getNextExecution( String cronExpression ){
        CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExpression));
        ZonedDateTime now = ZonedDateTime.now();
        Optional<ZonedDateTime> nextExecution = executionTime.nextExecution(now);
        // Throws NoSuchElementException if the expression has no future run.
        return nextExecution.get();
    }

    /**
     * Never throws: any parse failure returns the fixed text below.
     */
    public String getHumanReadableFormat(String cron){
        try{
            CronDefinition cronDefinition =
                    CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
            CronParser parser = new CronParser(cronDefinition);
            CronDescriptor descriptor = CronDescriptor.instance(Locale.UK);
            String description = descriptor.describe(parser.parse(cron));
            return description;
        }catch(Exception e){
            e.printStackTrace();
            return "can not parse cron";
        }
    }

    public boolean isExecutionTimeComes(Long lastExecutionByCron, Long lastExecutionByTask) {
        // True only when the cron's most recent scheduled time is strictly later than the task's
        // recorded run; equal times mean the run already happened. Null arguments throw on
        // unboxing.
        return lastExecutionByCron > lastExecutionByTask;
    }

}
