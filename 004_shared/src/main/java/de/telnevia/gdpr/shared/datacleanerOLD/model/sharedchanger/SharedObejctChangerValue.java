/*
 * Builder-constructed implementation of ISharedObjectChangerValue whose three fields get no
 * setters, so each instance keeps the values it was created with.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.sharedchanger;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class SharedObejctChangerValue  implements ISharedObjectChangerValue{

    private String type;
    private Long fieldId;
    private String fieldName;

    @Override
    public Long getFieldId() {
        return fieldId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }
}
