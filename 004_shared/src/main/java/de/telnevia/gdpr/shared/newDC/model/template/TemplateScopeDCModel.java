/*
 * A scope held as two strings, a type and a value; TemplateScopeType.fromString can map the type
 * to an enum.
 */
package de.telnevia.gdpr.shared.newDC.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateScopeDCModel {

    private String scopeType;
    private String scopeValue;

}
