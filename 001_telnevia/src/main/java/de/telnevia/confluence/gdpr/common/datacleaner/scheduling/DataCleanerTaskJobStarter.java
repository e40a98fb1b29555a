/*
 * Registers the repeating clean-up job when the host reports startup, and removes it when the bean
 * is destroyed. The job is handed to the scheduler as a class, not an instance, so the execution
 * service is passed to it through the job data map. The job first runs at scheduling time and then
 * repeats every interval.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTaskExecutionService;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DataCleanerTaskJobStarter implements LifecycleAware {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskJobStarter.class);

    /**
     * The fully qualified class name plus ":job"; scheduleJob and unscheduleJob must use the same
     * name for onStop to remove the job.
     */
    private static final String JOB_NAME = DataCleanerTaskJobStarter.class.getName() + ":job";

    @ComponentImport
    private final PluginScheduler pluginScheduler;

    private final DataCleanerTaskExecutionService dataCleanerTaskService;

    /**
     * The repeat period in milliseconds: 10 seconds becomes 10000.
     */
    private long interval = TimeUnit.SECONDS.toMillis(10);

    @Autowired
    public DataCleanerTaskJobStarter(PluginScheduler pluginScheduler, DataCleanerTaskExecutionService dataCleanerTaskService) {
        this.pluginScheduler = pluginScheduler;
        this.dataCleanerTaskService = dataCleanerTaskService;
    }

    @Override
    public void onStart() {
        schedule();
    }

    private void schedule() {
        pluginScheduler.scheduleJob(
                JOB_NAME,
                DataCleanerTaskJob.class,
                new HashMap<String, Object>() {{
                    // An anonymous HashMap subclass filled in its initializer; the key is the one
                    // DataCleanerTaskJob.execute reads.
                    put("dataCleanerTaskService", dataCleanerTaskService);
                }},
                new Date(),
                interval);
    }

    @PreDestroy
    public void onStop() {
        pluginScheduler.unscheduleJob(JOB_NAME);
    }
}
