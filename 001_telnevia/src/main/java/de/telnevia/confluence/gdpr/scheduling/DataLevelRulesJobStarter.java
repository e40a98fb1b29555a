/*
 * Schedules DataLevelRulesJob with the SAL plugin scheduler when the application starts, so the
 * data rules actions are performed every minute, and removes the job when the bean is destroyed.
 * The job data map carries the DataRuleService, which the job casts back out of the map and calls
 * on each run.
 */
package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import de.telnevia.confluence.gdpr.component.service.DataRuleService;

import java.util.Date;
import java.util.HashMap;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scheduling job starter performing the data rules actions
 */
@Component
@ExportAsService
public class DataLevelRulesJobStarter implements LifecycleAware
{
    private static final Logger log = LoggerFactory.getLogger( DataLevelRulesJobStarter.class );
    /**
     * This is the same naming scheme as the other starter, and onStop relies on this exact key to
     * find the job.
     */
    private static final String JOB_NAME = DataLevelRulesJob.class.getName() + ":job";
    private final DataRuleService dataRuleService;


    @ComponentImport
    private final PluginScheduler pluginScheduler;
    /**
     * 1 × 60 × 1000 = 60,000 ms, so the job is due once per minute.
     */
    private final long interval = 1L * 60L * 1000L;

    /**
     * Constructor to inject Beans
     */
    @Autowired
    public DataLevelRulesJobStarter( PluginScheduler pluginScheduler,DataRuleService dataRuleService )
    {
        this.pluginScheduler = pluginScheduler;
        this.dataRuleService = dataRuleService;
    }

    /**
     * Begins scheduling on startup
     */
    public void onStart(){
        reschedule();
    }

    /**
     * Annotated method, stops scheduling
     */
    @PreDestroy
    public void onStop(){
        pluginScheduler.unscheduleJob( JOB_NAME );
    }

    /**
     * Schedule the data rules job with an interval
     */
    public void reschedule()
    {
        // The first run is due immediately (new Date()) and then once per interval.
        pluginScheduler.scheduleJob(
                JOB_NAME,
                DataLevelRulesJob.class,
                new HashMap<String, Object>()
                {{
                    // The job reads the service back under this key, so renaming either side makes
                    // the lookup return null; the job's call then fails and is logged as an error
                    // on every run.
                    put( "dataRuleService", dataRuleService );

                }},
                new Date(),
                interval);
    }
}
