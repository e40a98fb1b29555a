package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.sal.api.scheduling.PluginJob;

import de.telnevia.confluence.gdpr.component.service.AccessStatisticsService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduling job to purge the statistics
 */
public class AccessStatPurgeJob implements PluginJob
{
    private static final Logger log = LoggerFactory.getLogger( AccessStatPurgeJob.class );

    /**
     * execute task
     *
     * @param jobDataMap data passed by the scheduler
     */
    public void execute( Map<String, Object> jobDataMap )
    {
        try
        {
            AccessStatisticsService accessStatisticsService = (AccessStatisticsService) jobDataMap.get( "accessStatisticsService" );
            accessStatisticsService.deleteOldStatistics();
        } catch ( Exception e )
        {
            // errors are logged, the job runs again on the next interval
            log.warn( "Purging old access statistics failed", e );
        }
    }
}
