/*
 * Lombok-generated data holder pairing a template ID with a selections string; when Jackson reads
 * it from JSON, unknown properties are skipped instead of failing.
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
public class DataCleanerBuiltInRuleSelectionModel {
    private int templateId;
    private String selections;
}
