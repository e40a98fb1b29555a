/*
 * Base for changers that act on a user across the whole instance rather than on one entity.
 * Subclasses implement changeIssues, getChangerName and getChangerGroup. The constructor binds
 * plugin settings under JOB_STATUS_KEY, and setJobMessage stores progress there, keyed by job id.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.global;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GlobalContentChanger {

    public abstract ContentChangerResult changeIssues(String currentJobId, ConfluenceUser sourceUser);
    public final static String JOB_STATUS_KEY = "de.telnevia.confluence.gdpr.component.service.UserAnonymizerService";

    private final PluginSettings pluginSettings;

    public abstract String getChangerName();

    public abstract String getChangerGroup();

    protected GlobalContentChanger(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(JOB_STATUS_KEY);
    }

    /**
     * Each call replaces the job's stored entry with JSON holding status "in progress" and the
     * given message, so only the latest message is kept.
     */
    protected void setJobMessage(String jobId, String message) {
        Map messageMap = new HashMap();
        messageMap.put("status", "in progress");
        messageMap.put("message", message);
        pluginSettings.put(jobId, new Gson().toJson(messageMap));
    }

    /**
     * Joins the parts with no separator, e.g. ["A ", "x, ", "\n"] gives "A x, \n".
     */
    protected String buildMessage(List<String> messages){
        StringBuilder sb = new StringBuilder();
        messages.forEach(sb::append);
        return sb.toString();
    }
}
