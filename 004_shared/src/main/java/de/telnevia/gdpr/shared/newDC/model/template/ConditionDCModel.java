/*
 * One template condition with a name, a condition type, a search string and a status flag, as a
 * Lombok bean with a builder.
 */
package de.telnevia.gdpr.shared.newDC.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConditionDCModel {

    /**
     * The builder generates a fresh random UUID string for each condition unless an id is set.
     */
    @Builder.Default
    private String id = UUID.randomUUID().toString();
    private String name;
    private String conditionType;
    private String searchString;
    private Boolean status;

}
