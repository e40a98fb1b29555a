/*
 * Registers the daily purge of old access statistics with the SAL plugin scheduler when the
 * application starts, and unregisters it when the bean is destroyed. reschedule gives the
 * scheduler a job data map that holds the AccessStatisticsService and the configured purge age,
 * and AccessStatPurgeJob takes the service back out of that map on each run. Scheduling and
 * unscheduling both use JOB_NAME, so onStop finds exactly the job that reschedule registered.
 */
package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import de.telnevia.confluence.gdpr.component.service.AccessStatisticsService;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.util.Date;
import java.util.HashMap;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scheduling job starter to purge the statistics
 */
@Component
@ExportAsService
public class AccessStatPurgeJobStarter implements LifecycleAware
{
    private static final Logger log = LoggerFactory.getLogger( AccessStatPurgeJobStarter.class );
    /**
     * The class name plus :job gives a key unique to this job, and onStop must use the same key to
     * remove it.
     */
    private static final String JOB_NAME = AccessStatPurgeJob.class.getName() + ":job";

    private final GDPRSettingsManager GDPRSettingsManager;
    private final AccessStatisticsService accessStatisticsService;

    @ComponentImport
    private final PluginScheduler pluginScheduler;
    /**
     * 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, which is one day between runs.
     */
    private final long interval = 1440L * 60L * 1000L; //every 24 hrs

    /**
     * Constructor to inject Beans
     */
    @Autowired
    public AccessStatPurgeJobStarter( GDPRSettingsManager GDPRSettingsManager,
                                      PluginScheduler pluginScheduler,
                                      AccessStatisticsService accessStatisticsService )
    {
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.pluginScheduler = pluginScheduler;
        this.accessStatisticsService = accessStatisticsService;
    }
    /**
     * Begins scheduling on startup
     */
    public void onStart(){
        // SAL calls onStart once the application has fully started, so the injected services are
        // ready before the first run is scheduled.
        reschedule();
    }
    /**
     * Annotated method, stops scheduling
     */
    @PreDestroy
    public void onStop(){
        // Removes the job registered under JOB_NAME when the bean is destroyed.
        pluginScheduler.unscheduleJob( JOB_NAME );
    }
    /**
     * Schedule the purge job with an interval
     */
    public void reschedule()
    {
        // The first run is due immediately (new Date()) and then once per interval.
        pluginScheduler.scheduleJob(
                JOB_NAME,
                AccessStatPurgeJob.class,
                new HashMap<String, Object>()
                {{
                    // The double-brace HashMap is an anonymous subclass whose initializer fills
                    // the map. The purge age is read from settings at this moment, so a changed
                    // setting reaches the map only when reschedule runs again.
                    put( "purgeAccessStatisticsAfter",GDPRSettingsManager.getPurgeAccessStatisticsAfter() );
                    put( "accessStatisticsService", accessStatisticsService );

                }},
                new Date(),
                interval);
    }
}
