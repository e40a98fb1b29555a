/*
 * One template action with a name, an action type, the condition ids it refers to, string
 * parameters and a status flag, as a Lombok bean with a builder.
 */
package de.telnevia.gdpr.shared.newDC.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;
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
public class ActionDCModel {

    /**
     * Builder.Default keeps a new random UUID string as the id whenever the builder is not given
     * one; JSON input that carries an id replaces it.
     */
    @Builder.Default
    private String id = UUID.randomUUID().toString();
    private String name;
    private String actionType;
    private List<String> conditionIds;
    private Map<String, String> parameters;
    private Boolean status;

}
