package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.scheduling.PluginJob;

import de.telnevia.confluence.gdpr.component.service.DataRuleService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduling job to perform the data rules actions
 */
public class DataLevelRulesJob implements PluginJob
{
    private static final Logger log = LoggerFactory.getLogger( DataLevelRulesJob.class );

    /**
     * execute task
     *
     * @param jobDataMap data passed by the scheduler
     */
    public void execute( Map<String, Object> jobDataMap )
    {
        try
        {
            DataRuleService dataRuleService = (DataRuleService) jobDataMap.get( "dataRuleService" );
            dataRuleService.performDataRulesActions();
        } catch ( Exception e )
        {
            // errors are logged, the job runs again on the next interval
            log.error( "Performing data rules actions failed", e );
        } finally
        {
            AuthenticatedUserThreadLocal.reset();
        }
    }

}
