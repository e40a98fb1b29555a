package de.telnevia.gdpr.general.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.telnevia.gdpr.shared.general.manager.GDPRAbstractSettingsManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/***
 * The GDPRSettingsManager class provides a concrete implementation of the methods for managing GDPR plugin settings,
 * stored in the Confluence plugin settings.
 * It extends the GDPRAbstractSettingsManager abstract class.
 *
 */
@Component
public class GDPRSettingsManager extends GDPRAbstractSettingsManager {

    //Confluence-specific declaration Begin
    private final PluginSettings pluginSettings;
    //Confluence-specific declaration end

    /***
     * Constructs a GDPRSettingsManager with the given PluginSettingsFactory.
     *
     * @param pluginSettingsFactory the PluginSettingsFactory used to create PluginSettings objects
     */
    @Autowired
    public GDPRSettingsManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr");
    }


    /***
     * Retrieves the value of a field by name from the plugin settings.
     *
     * @param fieldName the name of the field to retrieve
     * @return the stored value, or null
     */
    @Override
    public Object getFieldByName(String fieldName) {
        //Implementation begin
        return pluginSettings.get(fieldName);
        // Implementation end
    }

    /***
     * Sets the value of a field by name in the plugin settings.
     *
     * @param fieldName the name of the field to set
     * @param value the value to set the field to
     */
    @Override
    public void setFieldByName(String fieldName, Object value) {
        //Implementation begin
        pluginSettings.put(fieldName, value);
        // Implementation end
    }

    /***
     * Retrieves the number of rows per page.
     *
     * @return the number of rows per page
     */
    @Override
    public Integer getRowsPerPage() {
        //Implementation begin
        String name = (String) pluginSettings.get("ROWS_PER_PAGE");
        if (!StringUtils.isBlank(name) && Integer.valueOf(name) > 0) {
            return Integer.valueOf(name);
        } else {
            return ROWS_PER_PAGE_DEFAULT_VALUE;
        }
        // Implementation end
    }

    /***
     * Sets the number of rows per page.
     *
     * @param rowsPerPage the number of rows per page
     */
    @Override
    public void setRowsPerPage(Integer rowsPerPage) {
        //Implementation begin
        String value = String.valueOf(rowsPerPage);

        try {
            if ((rowsPerPage <= 0) || (rowsPerPage > 1000)) {
                value = String.valueOf(ROWS_PER_PAGE_DEFAULT_VALUE);
            }
        } catch (NumberFormatException nfe) {
            value = String.valueOf(ROWS_PER_PAGE_DEFAULT_VALUE);
        }
        pluginSettings.put("ROWS_PER_PAGE", value);
        // Implementation end
    }

    /***
     * Sets the number of rows per page from a string. Does nothing in this implementation.
     *
     * @param rowsPerPage the number of rows per page
     */
    public void setRowsPerPageAsString(String rowsPerPage) {
        //Implementation begin

        // Implementation end
    }

    /***
     * Retrieves the setting for tracking Issue access statistics.
     *
     * @return the setting for tracking Issue access statistics
     */
    @Override
    public Boolean getTrackIssueAccessStatistics() {
        //Implementation begin
        String name = (String) pluginSettings.get("TRACK_PAGE_ACCESS_STATISTICS");
        if (!StringUtils.isBlank(name) && (Boolean.valueOf(name) != null)) {
            return Boolean.valueOf(name);
        } else {
            return TRACK_PAGE_ACCESS_STATISTICS_DEFAULT_VALUE;
        }
        // Implementation end
    }

    /***
     * Sets the setting for tracking Issue access statistics.
     *
     * @param trackIssueAccessStatistics the setting for tracking Issue access statistics
     */
    @Override
    public void setTrackIssueAccessStatistics(Boolean trackIssueAccessStatistics) {
        //Implementation begin
        pluginSettings.put("TRACK_PAGE_ACCESS_STATISTICS", String.valueOf(trackIssueAccessStatistics));
        // Implementation end
    }

    /***
     * Retrieves the setting for tracking Amplitude access statistics.
     *
     * @return the setting for tracking Amplitude access statistics
     */
    @Override
    public Boolean getTrackAmplitudeStatistics() {
        //Implementation begin
        String name = (String) pluginSettings.get("TRACK_AMPLITUDE_STATISTICS");
        if (!StringUtils.isBlank(name) && (Boolean.valueOf(name) != null)) {
            return Boolean.valueOf(name);
        } else {
            return TRACK_AMPLITUDE_STATISTICS_DEFAULT_VALUE;
        }
        // Implementation end
    }

    /***
     * Sets the setting for tracking Amplitude access statistics.
     *
     * @param trackAmplitudeStatistics the setting for tracking Amplitude access statistics
     */
    @Override
    public void setTrackAmplitudeStatistics(Boolean trackAmplitudeStatistics) {
        //Implementation begin
        pluginSettings.put("TRACK_AMPLITUDE_STATISTICS", String.valueOf(trackAmplitudeStatistics));
        //Implementation end
    }

    /***
     * Retrieves the setting for showing announcements in real time.
     *
     * @return the setting for showing announcements in real time
     */
    @Override
    public Boolean getShowAnnouncementInRealTime() {
        //Implementation begin
        String name = (String) pluginSettings.get("SHOW_ANNOUNCEMENT_IN_REAL_TIME");
        if (!StringUtils.isBlank(name) && (Boolean.valueOf(name) != null)) {
            return Boolean.valueOf(name);
        } else {
            return SHOW_ANNOUNCEMENT_IN_REAL_TIME_DEFAULT_VALUE;
        }
        // Implementation end
    }

    /***
     * Sets the setting for showing announcements in real time.
     *
     * @param showAnnouncementInRealTime the setting for showing announcements in real time
     */
    @Override
    public void setShowAnnouncementInRealTime(Boolean showAnnouncementInRealTime) {
        //Implementation begin
        pluginSettings.put("SHOW_ANNOUNCEMENT_IN_REAL_TIME", String.valueOf(showAnnouncementInRealTime));
        //Implementation end
    }

    ////////// Getters & Setters for Confluence realization begin //////////

    /***
     * Retrieves the setting for tracking page access statistics.
     *
     * @return the setting for tracking page access statistics
     */
    public Boolean getTrackPageAccessStatistics() {
        String name = (String) pluginSettings.get("TRACK_PAGE_ACCESS_STATISTICS");
        if (!StringUtils.isBlank(name) && (Boolean.valueOf(name) != null)) {
            return Boolean.valueOf(name);
        } else {
            return TRACK_PAGE_ACCESS_STATISTICS_DEFAULT_VALUE;
        }
    }

    /***
     * Sets the setting for tracking page access statistics.
     *
     * @param trackIssueAccessStatistics the setting for tracking page access statistics
     */
    public void setTrackPageAccessStatistics(Boolean trackIssueAccessStatistics) {
        pluginSettings.put("TRACK_PAGE_ACCESS_STATISTICS", String.valueOf(trackIssueAccessStatistics));
    }

    /***
     * Retrieves the setting for purging access statistics after a specified number of days.
     *
     * @return the setting for purging access statistics after a specified number of days
     */
    @Override
    public Integer getPurgeAccessStatisticsAfter() {
        String name = (String) pluginSettings.get("PURGE_ACCESS_STATISTICS_AFTER");
        if (!StringUtils.isBlank(name) && ((Integer.valueOf(name) > 30) && (Integer.valueOf(name) <= 9999))) {
            return Integer.valueOf(name);
        } else {
            return PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE;
        }
    }

    /***
     * Sets the setting for purging access statistics after a specified number of days.
     *
     * @param purgeAccessStatisticsAfter the setting for purging access statistics after a specified number of days
     */
    @Override
    public void setPurgeAccessStatisticsAfter(Integer purgeAccessStatisticsAfter) {
        String value = String.valueOf(purgeAccessStatisticsAfter);

        try {
            if ((purgeAccessStatisticsAfter <= 30) || (purgeAccessStatisticsAfter > 9999)) {
                value = String.valueOf(PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE);
            }
        } catch (NumberFormatException nfe) {
            value = String.valueOf(PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE);
        }
        pluginSettings.put("PURGE_ACCESS_STATISTICS_AFTER", value);
    }

    /***
     * Sets the setting for purging access statistics from a string. Does nothing in this implementation.
     *
     * @param purgeAccessStatisticsAfter the setting for purging access statistics after a specified number of days
     */
    public void setPurgeAccessStatisticsAfterAsString(String purgeAccessStatisticsAfter) {
    }

    @Override
    public void setRunTasksFromUser(String runTasksFromUser) {
        pluginSettings.put("RUN_TASKS_FROM_USER", runTasksFromUser);
    }

    @Override
    public String getRunTasksFromUser() {
        String value = (String) pluginSettings.get("RUN_TASKS_FROM_USER");
        return value == null ? "" : value;
    }

    /***
     * Gets the group allowed to run the task from
     */
    @Override
    public String getAllowedGroup() {
        String value = (String) pluginSettings.get("ALLOWED_GROUP_PROPERTY_NAME");
        return value == null ? "" : value;
    }

    /***
     * Sets the group allowed to run the task from
     */
    @Override
    public void setAllowedGroup(String allowedGroup) {
        pluginSettings.put("ALLOWED_GROUP_PROPERTY_NAME", allowedGroup);
    }

    /***
     * Indicates if ITSM is installed. Always false here.
     */
    @Override
    public Boolean isServiceManagementInstalled() {
        return false;
    }

    /***
     * The number of execution to keep in the history
     */
    @Override
    public Integer getExecutionHistoryCount() {
        String name = (String) pluginSettings.get("HISTORY_COUNT");
        if (!StringUtils.isBlank(name) && Integer.valueOf(name) > 0) {
            return Integer.valueOf(name);
        } else {
            return EXECUTION_HISTORY_COUNT_VALUE;
        }
    }

    /***
     * The number of execution to keep in the history
     */
    @Override
    public void setExecutionHistoryCount(Integer executionHistoryCount) {
        pluginSettings.put("HISTORY_COUNT", String.valueOf(executionHistoryCount));
    }

    /***
     * The number of execution entries to keep for each execution of the history
     */
    @Override
    public Integer getExecutionEntriesCount() {
        String name = (String) pluginSettings.get("ENTRIES_NAME");
        if (!StringUtils.isBlank(name) && Integer.valueOf(name) > 0) {
            return Integer.valueOf(name);
        } else {
            return EXECUTION_ENTRIES_VALUE;
        }
    }

    /***
     * The number of execution entries to keep for each execution of the history
     */
    @Override
    public void setExecutionEntriesCount(Integer executionEntriesCount) {
        pluginSettings.put("ENTRIES_NAME", String.valueOf(executionEntriesCount));
    }

    /***
     * Task execution timeout
     */
    @Override
    public Integer getTaskTimeout() {
        String value = (String) pluginSettings.get("TASK_TIMEOUT");
        if (!StringUtils.isBlank(value) && Integer.valueOf(value) > 0) {
            return Integer.valueOf(value);
        } else {
            return TASK_TIMEOUT_DEFAULT_VALUE;
        }
    }

    @Override
    public void setTaskTimeout(Integer timeout) {
        pluginSettings.put("TASK_TIMEOUT", String.valueOf(timeout));
    }

    @Override
    public Double getAttachmentMaxSize() {
        String value = (String) pluginSettings.get("ATTACHMENT_MAX_SIZE");
        if (!StringUtils.isBlank(value) && !(Double.parseDouble(value) < 0.0)) {
            return Double.valueOf(value);
        } else {
            return ATTACHMENT_MAX_SIZE_DEFAULT_VALUE;
        }
    }

    @Override
    public void setAttachmentMaxSize(Double maxSize) {
    }

    /***
     * Getter / Setter for nodeId
     */
    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public void setNodeId(String value) {
    }

    @Override
    public Integer getThreadsNumber() {
        return null;
    }

    @Override
    public void setThreadsNumber(Integer integer) {
    }
}
