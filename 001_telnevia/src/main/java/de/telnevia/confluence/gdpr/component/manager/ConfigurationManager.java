/*
 * Keeps the plugin's settings as strings in one SAL PluginSettings store, created once in the
 * constructor and shared by every accessor. Each getter reads a value by its property name, parses
 * it and returns a fixed default when the value is missing, empty or outside the accepted range.
 * Setters turn their input into a string before storing it. The row-count and purge-period setters
 * also replace input that is out of range or does not parse with the default. The user and group
 * accessors store and return raw strings with no default.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationManager {

    /**
     * Public so that other code can refer to the same key and default. A missing or empty value
     * means tracking is on.
     */
    public static final String TRACK_PAGE_ACCESS_STATISTICS_PROPERTY_NAME = "TRACK_PAGE_ACCESS_STATISTICS";
    public static final boolean TRACK_PAGE_ACCESS_STATISTICS_DEFAULT_VALUE = true;

    public static final String PURGE_ACCESS_STATISTICS_AFTER_PROPERTY_NAME = "PURGE_ACCESS_STATISTICS_AFTER";
    /**
     * Thirty is both the default and the lower bound that the getter and setter reject, so the
     * stored value "30" reads back as the default 30.
     */
    public static final Integer PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE = 30;


    private static final Integer ROWS_PER_PAGE_DEFAULT_VALUE = 20;
    private static final String ROWS_PER_PAGE_PROPERTY_NAME = "ROWS_PER_PAGE";
    private static final String RUN_TASKS_FROM_USER_PROPERTY_NAME = "RUN_TASKS_FROM_USER";
    private static final String RUN_GDPR_GROUP_PROPERTY_NAME = "RUN_GDPR_GROUP";
    /**
     * These are instance fields rather than static ones, but each instance holds the same fixed
     * key or default.
     */
    private final Integer EXECUTION_HISTORY_COUNT_VALUE = 20;
    private final String EXECUTION_HISTORY_COUNT_NAME = "HISTORY_COUNT";
    private final Integer EXECUTION_ENTRIES_VALUE = 1000000;
    private final String EXECUTION_ENTRIES_NAME = "ENTRIES_NAME";
    private final String TASK_TIMEOUT = "TASK_TIMEOUT";
    private final Integer TASK_TIMEOUT_DEFAULT_VALUE = 5;

    private PluginSettings pluginSettings;

    @Autowired
    public ConfigurationManager(@ComponentImport final PluginSettingsFactory pluginSettingsFactory) {

        // Every property name below lives under this one key, so property names must be unique
        // within this class.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr");
    }

    public Integer getRowsPerPage() {
        final String rowsPerPage = (String) this.pluginSettings.get(ROWS_PER_PAGE_PROPERTY_NAME);

        // For example, a missing value, "" or "0" gives 20, and "50" gives 50. Unlike the setter,
        // no upper bound of 1000 is checked here.
        if (Strings.isNullOrEmpty(rowsPerPage) || Integer.valueOf(rowsPerPage) <= 0) {

            return ROWS_PER_PAGE_DEFAULT_VALUE;
        }

        return Integer.valueOf(rowsPerPage);
    }

    public void setRowsPerPage(String rowsPerPage) {
        try {
            final Integer value = Integer.parseInt(rowsPerPage);

            // The string as passed in is stored, not the parsed number. For example, "500" is kept
            // as "500", while "1001", "0" or "abc" become "20".
            if (value <= 0 || value > 1000) {
                rowsPerPage = String.valueOf(ROWS_PER_PAGE_DEFAULT_VALUE);
            }
        } catch (NumberFormatException nfe) {
            rowsPerPage = String.valueOf(ROWS_PER_PAGE_DEFAULT_VALUE);
        }

        this.pluginSettings.put(ROWS_PER_PAGE_PROPERTY_NAME, rowsPerPage);
    }

    public boolean getTrackPageAccessStatistics() {
        final String trackPageAccessStatistics = (String) this.pluginSettings.get(TRACK_PAGE_ACCESS_STATISTICS_PROPERTY_NAME);

        // Boolean.valueOf treats any text other than "true", in any letter case, as false. So only
        // a missing or empty value falls back to the default true.
        if (Strings.isNullOrEmpty(trackPageAccessStatistics) || Boolean.valueOf(trackPageAccessStatistics) == null) {

            return TRACK_PAGE_ACCESS_STATISTICS_DEFAULT_VALUE;
        }

        return Boolean.valueOf(trackPageAccessStatistics);
    }

    public void setTrackPageAccessStatistics(boolean trackIssueAccessStatistics) {
        // Stored as "true" or "false", which the getter parses back.
        this.pluginSettings.put(TRACK_PAGE_ACCESS_STATISTICS_PROPERTY_NAME, String.valueOf(trackIssueAccessStatistics));
    }

    public Integer getPurgeAccessStatisticsAfter() {
        final String purgeAccessStatisticsAfter = (String) this.pluginSettings.get(PURGE_ACCESS_STATISTICS_AFTER_PROPERTY_NAME);

        // The accepted range is 31 to 9999. For example, "31" gives 31, while "30" or "10000" give
        // the default 30.
        if (Strings.isNullOrEmpty(purgeAccessStatisticsAfter) || Integer.valueOf(purgeAccessStatisticsAfter) <= 30 || Integer.valueOf(purgeAccessStatisticsAfter) > 9999) {

            return PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE;
        }

        return Integer.valueOf(purgeAccessStatisticsAfter);
    }

    public void setPurgeAccessStatisticsAfter(String purgeAccessStatisticsAfter) {
        try {
            final Integer value = Integer.parseInt(purgeAccessStatisticsAfter);

            // Uses the same bounds as the getter, so a value that passes here reads back
            // unchanged.
            if (value <= 30 || value > 9999) {
                purgeAccessStatisticsAfter = String.valueOf(PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE);
            }
        } catch (NumberFormatException nfe) {
            purgeAccessStatisticsAfter = String.valueOf(PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE);
        }

        this.pluginSettings.put(PURGE_ACCESS_STATISTICS_AFTER_PROPERTY_NAME, purgeAccessStatisticsAfter);
    }

    /**
     * Sets the user name the task will be executed with.
     *
     * @param runTasksFromUser  user name as string
     */
    public void setRunTasksFromUser(final String runTasksFromUser){

        this.pluginSettings.put(RUN_TASKS_FROM_USER_PROPERTY_NAME, runTasksFromUser);
    }

    /**
     * Gets the user name the task will be executed with.
     *
     * @return the user name as string
     */
    public String getRunTasksFromUser() {

        final String runTasksFromUser = (String) this.pluginSettings.get(RUN_TASKS_FROM_USER_PROPERTY_NAME);
        // Returns null when nothing has been stored; no default applies.
        return runTasksFromUser;
    }

    /**
     * Sets the GDPR Group name the task will be executed with.
     *
     * @param runGdprGroup  group name as string
     */
    public void setRunGdprGroup(final String runGdprGroup){

        this.pluginSettings.put(RUN_GDPR_GROUP_PROPERTY_NAME, runGdprGroup);
    }

    /**
     * Gets the GDPR Group name the task will be executed with.
     *
     * @return the GDPR Group name as string
     */
    public String getRunGdprGroup() {

        final String runGdprGroup = (String) this.pluginSettings.get(RUN_GDPR_GROUP_PROPERTY_NAME);
        // Returns null when unset, like the user name.
        return runGdprGroup;
    }

    /**
     * Defines how many execution history entries are kept.
     *
     * @return amount of history entries.
     */
    public Integer getExecutionHistoryCount() {
        final String rowsPerPage = (String) this.pluginSettings.get(EXECUTION_HISTORY_COUNT_NAME);

        // Any value of zero or less, including one written by the unchecked setter below, reads
        // back as 20.
        if (Strings.isNullOrEmpty(rowsPerPage) || Integer.valueOf(rowsPerPage) <= 0) {

            return EXECUTION_HISTORY_COUNT_VALUE;
        }

        return Integer.valueOf(rowsPerPage);
    }

    public void setExecutionHistoryCount(Integer executionHistoryCount) {

        // Stores the value with no range check; the getter handles values below one.
        this.pluginSettings.put(EXECUTION_HISTORY_COUNT_NAME, String.valueOf(executionHistoryCount));
    }

    /**
     * Defines how many entries should be collected during one execution.
     *
     * @return amount of entries.
     */
    public Integer getExecutionEntriesCount() {
        final String rowsPerPage = (String) this.pluginSettings.get(EXECUTION_ENTRIES_NAME);

        if (Strings.isNullOrEmpty(rowsPerPage) || Integer.valueOf(rowsPerPage) <= 0) {

            // The default is one million when nothing positive has been stored.
            return EXECUTION_ENTRIES_VALUE;
        }

        return Integer.valueOf(rowsPerPage);
    }

    public void setExecutionEntriesCount(Integer executionEntriesCount) {

        this.pluginSettings.put(EXECUTION_ENTRIES_NAME, String.valueOf(executionEntriesCount));
    }

    public Integer getTaskTimeout() {
        final String taskTimeout = (String) this.pluginSettings.get(TASK_TIMEOUT);

        if (Strings.isNullOrEmpty(taskTimeout) || Integer.valueOf(taskTimeout) <= 0) {

            // Falls back to 5 when the stored value is missing, empty, zero or negative.
            return TASK_TIMEOUT_DEFAULT_VALUE;
        }

        return Integer.valueOf(taskTimeout);
    }

    public void setTaskTimeout(Integer timeout) {

        // Stored with no range check, like the other count setters.
        this.pluginSettings.put(TASK_TIMEOUT, String.valueOf(timeout));
    }
}
