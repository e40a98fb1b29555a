/*
 * Describes a rule by id, name and description, with a regex and a replaceTo string, as a Lombok
 * bean whose JSON reading skips unknown properties.
 */
package de.telnevia.gdpr.shared.datacleaner.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DCBuiltInRuleModel {

    private String id;
    private String name;
    /**
     * Kept as plain text; nothing in this class compiles or checks the pattern.
     */
    private String regex;
    private String replaceTo;
    private String description;

}
