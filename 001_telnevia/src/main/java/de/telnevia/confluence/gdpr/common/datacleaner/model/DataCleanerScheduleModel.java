/*
 * Holds one data cleaner schedule as a Lombok bean with builder; Jackson skips unknown JSON
 * properties when reading it.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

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
public class DataCleanerScheduleModel {
    /**
     * Boxed types let every field stay null when input omits it.
     */
    private Integer id;
    private Integer templateId;
    private Boolean enabled;
    private String cron;
    private Integer taskType;
    private String humanReadable;
}
