package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.sal.api.scheduling.PluginJob;

import de.telnevia.confluence.gdpr.component.service.AccessStatisticsService;

import java.util.Map;

/**
 * Scheduling job to purge the statistics
 */
public class AccessStatPurgeJob implements PluginJob
{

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
            // errors are ignored, the job runs again on the next interval
        }
    }
}
