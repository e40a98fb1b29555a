/*
 * Holds the storage key names and default values for plugin settings, and builds settings
 * snapshots. Subclasses supply every getter declared by IGDPRSettingsManager. The two snapshot
 * methods only assemble those getters' results into a GDPRSettingsModel, so each snapshot reflects
 * whatever the subclass returns at the time of the call.
 */
package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.model.GDPRSettingsModel;

public abstract class GDPRAbstractSettingsManager implements IGDPRSettingsManager
{
    /**
     * Each setting pairs a key-name constant with a default-value constant; subclasses see them as
     * protected.
     */
    protected static final String TRACK_ISSUE_ACCESS_STATISTICS_PROPERTY_NAME = "TRACK_ISSUE_ACCESS_STATISTICS";
    protected static final Boolean TRACK_ISSUE_ACCESS_STATISTICS_DEFAULT_VALUE = false;
    /**
     * Unlike most of the constants, the page-tracking pair is public, so code outside the manager
     * hierarchy can read it.
     */
    public static final String TRACK_PAGE_ACCESS_STATISTICS_PROPERTY_NAME = "TRACK_PAGE_ACCESS_STATISTICS";
    public static final Boolean TRACK_PAGE_ACCESS_STATISTICS_DEFAULT_VALUE = true;
    protected static final String TRACK_AMPLITUDE_STATISTICS_PROPERTY_NAME = "TRACK_AMPLITUDE_STATISTICS";
    protected static final Boolean TRACK_AMPLITUDE_STATISTICS_DEFAULT_VALUE = false;

    protected static final String PURGE_ACCESS_STATISTICS_AFTER_PROPERTY_NAME = "PURGE_ACCESS_STATISTICS_AFTER";
    protected static final String ALLOWED_GROUP_PROPERTY_NAME = "ALLOWED_GROUP_PROPERTY_NAME";

    /**
     * Defaults for the purge setting and rows per page.
     */
    protected static final Integer PURGE_ACCESS_STATISTICS_AFTER_DEFAULT_VALUE = 30;
    protected static final Integer ROWS_PER_PAGE_DEFAULT_VALUE = 20;
    /**
     * Upper limits for rows per page and the purge setting; nothing in this class applies them.
     */
    protected static final Integer ROWS_PER_PAGE_MAX_VALUE = 1000;
    protected static final Integer PURGE_ACCESS_STATISTICS_AFTER_MAX_VALUE = 9999;
    protected static final String ROWS_PER_PAGE_PROPERTY_NAME = "ROWS_PER_PAGE";
    protected static final String RUN_TASKS_FROM_USER_PROPERTY_NAME = "RUN_TASKS_FROM_USER";
    protected static final String SHOW_ANNOUNCEMENT_IN_REAL_TIME = "SHOW_ANNOUNCEMENT_IN_REAL_TIME";
    protected static final Boolean SHOW_ANNOUNCEMENT_IN_REAL_TIME_DEFAULT_VALUE = true;
    protected static final Integer EXECUTION_HISTORY_COUNT_VALUE = 20;
    protected static final String EXECUTION_HISTORY_COUNT_NAME = "HISTORY_COUNT";
    /**
     * Default for the execution entries setting, one million.
     */
    protected static final Integer EXECUTION_ENTRIES_VALUE = 1000000;
    protected static final String EXECUTION_ENTRIES_NAME = "ENTRIES_NAME";
    protected static final String TASK_TIMEOUT = "TASK_TIMEOUT";
    protected static final Integer TASK_TIMEOUT_DEFAULT_VALUE = 5;
    protected static final String ATTACHMENT_MAX_SIZE_NAME = "ATTACHMENT_MAX_SIZE";
    protected static final Double ATTACHMENT_MAX_SIZE_DEFAULT_VALUE = 20.0;
    protected static final String NODE_ID = "NODE_ID";
    protected static final String NODE_ID_DEFAULT_VALUE = "default";
    protected static final String THREADS_NUMBER = "THREADS_NUMBER";
    protected static final Integer THREADS_NUMBER_DEFAULT_VALUE = 1;
    protected static final String REQUIRED_LICENSE_CHECK = "REQUIRED_LICENSE_CHECK";
    protected static final Boolean REQUIRED_LICENSE_CHECK_DEFAULT_VALUE = false;

    
    /**
     * Full snapshot, with each getter called once. The service-management flag and page tracking
     * are not included.
     */
    public GDPRSettingsModel getPluginSettings()
    {
        return GDPRSettingsModel.builder()
            .rowsPerPage(getRowsPerPage())
            .purgeAccessStatisticsAfter(getPurgeAccessStatisticsAfter())
            .runTasksFromUser(getRunTasksFromUser())
            .allowedGroup(getAllowedGroup())
            .trackIssueAccessStatistics(getTrackIssueAccessStatistics())
            .trackAmplitudeStatistics(getTrackAmplitudeStatistics())
            .showAnnouncementInRealTime(getShowAnnouncementInRealTime())
            .executionCount(getExecutionHistoryCount())
            .executionEntries(getExecutionEntriesCount())
            .timeout(getTaskTimeout())
            .attachmentSize(getAttachmentMaxSize())
            .nodeId(getNodeId())
            .threadsNumber(getThreadsNumber())
            .build();
    }
    
    /**
     * Reduced snapshot that sets only three display and tracking flags; no other builder field is
     * set.
     */
    public GDPRSettingsModel getUserVisiblePluginSettings()
    {
        return GDPRSettingsModel.builder()
            .showAnnouncementInRealTime(getShowAnnouncementInRealTime())
            .trackAmplitudeStatistics(getTrackAmplitudeStatistics())
            .trackIssueAccessStatistics(getTrackIssueAccessStatistics())
            .build();
    }
}
