/*
 * One result of a changer: the condition id, the affected value and an ignored flag, which
 * defaults to false because it is a primitive.
 */
package de.telnevia.gdpr.shared.newDC.model.changer;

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
public class ChangerResultDCModel {

    private String conditionId;
    private String affectedValue;
    private boolean ignored;

}
