/*
 * Lombok-generated value object carrying a template ID, a template type and a numeric type.
 * Unknown JSON fields are ignored when it is deserialized, and ints left unset stay zero.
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
public class DataCleanerCreateTaskModel {
    private int templateId;
    private String templateType;
    private int type;
}
