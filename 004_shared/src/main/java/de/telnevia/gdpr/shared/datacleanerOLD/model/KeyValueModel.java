/*
 * A key, value and desc triple of strings with the same fields as DCKeyValueModel, as a Lombok
 * bean whose JSON reading skips unknown properties.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model;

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
public class KeyValueModel {

    private String key;
    private String value;
    private String desc;

}
