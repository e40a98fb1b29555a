/*
 * One page of announcement history rows with page, total and count numbers, plus a count of
 * accepted answers; unknown JSON properties are skipped.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncingHistorySearchResultModel {

    private Integer page;
    private Integer total;
    private Integer count;
    /**
     * Held as a Long, while the other counters are Integer.
     */
    private Long acceptedCount;
    private List<AnnouncementHistoryModel> items;

}
