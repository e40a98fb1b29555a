/*
 * Holds only a template id, boxed so it can be null; JSON reading skips unknown properties.
 */
package de.telnevia.gdpr.shared.newDC.model.task;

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
public class RequestTaskDCModel {

    private Integer templateId;

}
