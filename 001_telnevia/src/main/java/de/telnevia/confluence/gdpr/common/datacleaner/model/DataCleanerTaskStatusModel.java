/*
 * Carries one task's progress as a Lombok bean with builder; Jackson ignores unknown JSON
 * properties.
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
public class DataCleanerTaskStatusModel {
    /**
     * Primitive fields fall back to 0 or false when input omits them.
     */
    private int taskId;
    private int templateId;
    private int statusCode;
    /**
     * Stored as given; nothing here derives it from current and size.
     */
    private int percent;
    private int current;
    private int size;
    private String messageString;
    private boolean cancel;
    private boolean finish;
}
