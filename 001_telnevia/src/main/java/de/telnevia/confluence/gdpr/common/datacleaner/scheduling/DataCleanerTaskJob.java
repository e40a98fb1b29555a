/*
 * Runs one scheduler tick: it takes the DataCleanerTaskExecutionService from the job data map and
 * asks it to execute a waiting task, if there is one. Any exception is printed and not rethrown.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.scheduling;

import com.atlassian.sal.api.scheduling.PluginJob;

import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTaskExecutionService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCleanerTaskJob implements PluginJob {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskJob.class);

    @Override
    public void execute(final Map<String, Object> map) {
        try {
            // The key must match the one that DataCleanerTaskJobStarter.schedule puts into the
            // map.
            DataCleanerTaskExecutionService dataCleanerTaskService = (DataCleanerTaskExecutionService) map.get("dataCleanerTaskService");
            dataCleanerTaskService.executeIfExists();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
