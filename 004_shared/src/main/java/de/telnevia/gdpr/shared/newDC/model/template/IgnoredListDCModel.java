/*
 * Has the same fields as DCIgnoreModel (id, Long templateId, type, value, description) but carries
 * only the Jackson 2 unknown-property annotation.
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
public class IgnoredListDCModel {

    private Integer id;
    private Long templateId;
    private String type;
    private String value;
    private String description;

}
