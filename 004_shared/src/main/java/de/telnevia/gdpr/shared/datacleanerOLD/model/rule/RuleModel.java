/*
 * Flat rule record with Lombok accessors, constructors and a builder, marked for both the Jackson
 * 2 and the older codehaus Jackson to skip unknown JSON properties.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.rule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
public class RuleModel {

    private Integer id;

    private Integer templateId;

    private Boolean enabled;

    private String name;

    /**
     * Stored as a raw string; RuleSearchType.getValue turns it into an enum constant, or null when
     * nothing matches.
     */
    private String searchType;

    private String searchString;

    private String replaceType;

    private String replaceString;


}
