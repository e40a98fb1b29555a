/*
 * Contract for reading and writing each plugin setting. getFieldByName and setFieldByName give
 * generic access by key, alongside typed accessors. Some settings also have a setter that takes a
 * String. isServiceManagementInstalled is read-only, since it has no setter.
 * GDPRAbstractSettingsManager relies on these getters to build its snapshots.
 */
package de.telnevia.gdpr.shared.general.manager;

public interface IGDPRSettingsManager
{    
    /**
     * Generic accessors that address a setting by its stored name instead of through a typed
     * method.
     */
    Object getFieldByName(String name);

    void setFieldByName(String name, Object value);
    
    Integer getRowsPerPage();
    
    void setRowsPerPage(Integer rowsPerPage);
    
    /**
     * Variant that accepts rows per page as text.
     */
    void setRowsPerPageAsString(String rowsPerPage);
    
    Boolean getTrackIssueAccessStatistics();
    
    void setTrackIssueAccessStatistics(Boolean trackAccessStatistics);
    
    Boolean getTrackAmplitudeStatistics();
    
    void setTrackAmplitudeStatistics(Boolean trackAmplitudeStatistics);
    
    Boolean getShowAnnouncementInRealTime();
    
    void setShowAnnouncementInRealTime(Boolean showAnnouncementInRealTime);
    
    Integer getPurgeAccessStatisticsAfter();
    
    void setPurgeAccessStatisticsAfter(Integer purgeAccessStatisticsAfter);
    
    /**
     * Variant that accepts the purge value as text.
     */
    void setPurgeAccessStatisticsAfterAsString(String purgeAccessStatisticsAfter);
    
    String getRunTasksFromUser();
    
    void setRunTasksFromUser(String user);
    
    String getAllowedGroup();
    
    void setAllowedGroup(String allowed);

    /**
     * Read-only flag with no matching setter.
     */
    Boolean isServiceManagementInstalled();

    Integer getExecutionHistoryCount();
    
    void setExecutionHistoryCount(Integer executionCount);
    
    Integer getExecutionEntriesCount();
    
    void setExecutionEntriesCount(Integer entriesCount);
    
    Integer getTaskTimeout();
    
    void setTaskTimeout(Integer timeout);
    
    Double getAttachmentMaxSize();
    
    void setAttachmentMaxSize(Double sizeMb);
    
    String getNodeId(); 
    
    void setNodeId(String nodeId);
    
    Integer getThreadsNumber();
    
    void setThreadsNumber(Integer threadsNumber);
}
