/*
 * Holds the plugin settings as a Lombok bean with accessors, equals, a builder and both
 * constructors. It carries both the Codehaus and the FasterXML ignoreUnknown annotations, so
 * either Jackson version skips extra JSON properties instead of failing.
 */
package de.telnevia.gdpr.shared.general.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Data
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GDPRSettingsModel {

    /**
     * Every field uses a boxed type, so a setting that is never supplied stays null rather than
     * zero or false.
     */
    private Integer rowsPerPage;
    private Integer purgeAccessStatisticsAfter;
    private String runTasksFromUser;
    private String allowedGroup;
    private Boolean trackIssueAccessStatistics;
    private Boolean trackAmplitudeStatistics;
    private Boolean showAnnouncementInRealTime;
    private Integer executionCount;
    private Integer executionEntries;
    private Integer timeout;
    private Double attachmentSize;
    private String nodeId;
    private Integer threadsNumber;

}
