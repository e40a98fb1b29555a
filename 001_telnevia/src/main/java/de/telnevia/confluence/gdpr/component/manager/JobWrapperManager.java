/*
 * Tracks background jobs by name in two stores: a cancellation flag in a cache named
 * jobName-cancellation, and a JSON-serialized JobStatusModel in plugin settings under
 * jobName-status. setStartStatus must run first. When no status exists, setStatus and
 * setCancellationStatus only log a warning, and setFinishStatus does nothing. A running job can
 * poll isJobCancelled between steps while another caller sets the flag.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.model.JobStatusModel;
import de.telnevia.confluence.gdpr.model.JobStatusTypeModel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobWrapperManager {
    private final Logger logger = LoggerFactory.getLogger(JobWrapperManager.class);

    /**
     * All jobs share this one settings namespace, so job names must be unique to keep their status
     * entries apart.
     */
    private final PluginSettings pluginSettings;
    @ComponentImport
    private TransactionTemplate transactionTemplate;
    @ComponentImport
    private CacheManager cacheManager;

    @Autowired
    public JobWrapperManager(
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            TransactionTemplate transactionTemplate,
            CacheManager cacheManager) {
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr.jobs");
        this.transactionTemplate = transactionTemplate;
        this.cacheManager = cacheManager;
    }

    /**
     * The flag is stored as the string "true" and parsed back, so a missing entry and any
     * unparsable value both read as false.
     */
    public boolean isJobCancelled(String jobName) {
        Cache cache = cacheManager.getCache(jobName + "-cancellation");

        if (cache.containsKey(jobName + "-cancellation")) {
            return Boolean.valueOf((String) cache.get(jobName + "-cancellation"));
        }

        return false;
    }

    public void setJobCancelled(String jobName) {
        Cache cache = cacheManager.getCache(jobName + "-cancellation");
        cache.put(jobName + "-cancellation", String.valueOf(true));
    }

    public void removeJobCancelled(String jobName) {
        Cache cache = cacheManager.getCache(jobName + "-cancellation");
        cache.remove(jobName + "-cancellation");
    }

    /**
     * Replaces any earlier status for the job with a new model built from the given params and
     * marked in progress.
     */
    public void setStartStatus(String jobName, Map additionalParams) {
        JobStatusModel statusModel = new JobStatusModel(additionalParams);
        statusModel.setCurrentStatus(JobStatusTypeModel.IN_PROGRESS.getCode());

        pluginSettings.put(jobName + "-status", new Gson().toJson(statusModel));
    }

    /**
     * Replaces the message and merges the params: new keys are added and existing keys
     * overwritten. For example, stored {a=1} plus {a=2, b=3} gives {a=2, b=3}. A null map leaves
     * the params unchanged.
     */
    public void setStatus(String jobName, String message, Map additionalParams) {
        Object statusAsObj = pluginSettings.get(jobName + "-status");

        if (statusAsObj != null) {
            JobStatusModel statusModel = new Gson().fromJson((String) statusAsObj, JobStatusModel.class);
            statusModel.setMessage(message);

            if (additionalParams != null) {
                Map currentParams = statusModel.getParams();

                if (currentParams == null) {
                    currentParams = new HashMap();
                }

                currentParams.putAll(additionalParams);
                statusModel.setParams(currentParams);
            }

            pluginSettings.put(jobName + "-status", new Gson().toJson(statusModel));
        } else {
            logger.warn("Trying to change job search status, but job is null.");
        }
    }

    /**
     * Only a job still in progress moves to aborted and takes the message. Finished or already
     * aborted statuses stay as they are.
     */
    public void setCancellationStatus(String jobName, String message) {
        Object statusAsObj = pluginSettings.get(jobName + "-status");

        if (statusAsObj != null) {
            JobStatusModel statusModel = new Gson().fromJson((String) statusAsObj, JobStatusModel.class);

            if (statusModel.getCurrentStatus() == JobStatusTypeModel.IN_PROGRESS.getCode()) {
                statusModel.setCurrentStatus(JobStatusTypeModel.ABORTED.getCode());
                statusModel.setMessage(message);
                pluginSettings.put(jobName + "-status", new Gson().toJson(statusModel));
            }
        } else {
            logger.warn("Trying to set cancellation for search job, but job is null.");
        }
    }

    /**
     * Sets the fixed message "Completed!" whatever the current state, and silently skips jobs with
     * no stored status.
     */
    public void setFinishStatus(String jobName) {
        Object statusAsObj = pluginSettings.get(jobName + "-status");

        if (statusAsObj != null) {
            JobStatusModel statusModel = new Gson().fromJson((String) statusAsObj, JobStatusModel.class);
            statusModel.setCurrentStatus(JobStatusTypeModel.FINISHED.getCode());
            statusModel.setMessage("Completed!");

            pluginSettings.put(jobName + "-status", new Gson().toJson(statusModel));
        }
    }

    /**
     * Returns null when no status is stored, for example before setStartStatus or after
     * removeJobStatus.
     */
    public JobStatusModel getStatus(String jobName) {
        Object searchStatusObj = pluginSettings.get(jobName + "-status");

        if (searchStatusObj != null) {
            JobStatusModel statusModel = new Gson().fromJson((String) searchStatusObj, JobStatusModel.class);
            return statusModel;
        }

        return null;
    }

    /**
     * Clears only the status. A cancellation flag has to be removed separately with
     * removeJobCancelled.
     */
    public void removeJobStatus(String jobName) {
        pluginSettings.remove(jobName + "-status");
    }
}
