/*
 * A plain settings holder whose accessors, builder and both constructors are generated by Lombok;
 * Jackson can read it and skips unknown JSON properties.
 */
package de.telnevia.gdpr.announcement.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginSettingsModel {

    private int rowsPerPage;

    private int purgeAccessStatisticsAfter;

    private String runTasksFromUser;

    private String allowedGroup;

    private boolean trackIssueAccessStatistics;

    private boolean showAnnouncementInRealTime;

    /**
     * Because of the "is" prefix, Lombok names the accessors isJiraServiceManagementInstalled and
     * setJiraServiceManagementInstalled.
     */
    private boolean isJiraServiceManagementInstalled;

    private int executionCount;

    private int executionEntries;
}
