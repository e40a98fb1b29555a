/*
 * Carries the filters, sort order and output format for exporting announcement history statistics.
 * Lombok generates the accessors, a builder and both constructors, and both Jackson versions
 * ignore unknown JSON properties.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementStatisticExportModel {
    /**
     * Format name that the export service turns into a GDPRExportExtension before any data is
     * read.
     */
    private String extension;
    private String userKey;
    private Integer version;
    private Integer announcingId;
    private String partName;
    private Date fromDate;
    private Date toDate;
    private String orderBy;
}
