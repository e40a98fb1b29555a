/*
 * Common base for the anonymizer's content changers. Each subclass decides whether content is
 * affected by a user and rewrites it from a source user to a target user. This class turns the
 * affected check into an id string and publishes job progress through plugin settings.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.HashMap;
import java.util.Map;

abstract public class BasicContentChanger {
    /**
     * Namespace key for the plugin settings that hold the job status messages of every changer.
     */
    final public static String JOB_STATUS_KEY = "de.telnevia.confluence.gdpr.component.service.UserAnonymizerService";

    private final PluginSettings pluginSettings;
    private final TransactionTemplate transactionTemplate;

    protected BasicContentChanger(PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate) {
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(JOB_STATUS_KEY);
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Returns "42, " for affected content with id 42, and an empty string when the content is null
     * or unaffected, so results from several items can be concatenated.
     */
    public String getAffectedContent(EntityObject issue, ConfluenceUser sourceUser) {
        String affectedContent = "";
        if (issue != null) {
            if (isAffected(issue, sourceUser)) {
                affectedContent = issue.getId() + ", ";
            }
        }
        return affectedContent;
    }

    abstract boolean isAffected(EntityObject issue, ConfluenceUser sourceUser);

    abstract public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser);

    abstract public String getChangerName();

    abstract public String  getChangerGroup();

    /**
     * Stores the job's progress message as JSON in the plugin settings under the job id.
     */
    protected void setJobMessage(String jobId, String message) {
        // Each call overwrites the previous message stored under the same job id. The status
        // written here is always "in progress".
        Map messageMap = new HashMap<>();
        messageMap.put("status", "in progress");
        messageMap.put("message", message);
        pluginSettings.put(jobId, new Gson().toJson(messageMap));
    }

}
