package de.telnevia.gdpr.shared.datacleanerOLD.model.fieldchanger;

import de.telnevia.gdpr.shared.datacleanerOLD.model.Changer;
import de.telnevia.gdpr.shared.datacleanerOLD.model.IContentObject;

import java.util.List;
import java.util.Map;

public interface IFieldChanger extends Changer {

    /**
     * marks this class to get ready for the given object name
     * @param objectName key of the store object or any other hint for the object name
     */
    void setSelectedObject(String objectName);

    /**
     * contains the retrieving logic to get all object values from its object name. the values
     * then can be interpreted and presented to the user
     * @return list with extracted values.
     */
    List<IFieldChangerValue> extractValues(IContentObject contentObject);

    /**
     * specifies the logic to apply the values to its object based on object name
     * @param newValues values to be applied based on the selected object of the field changer
     */
    void applyNewValues(IContentObject contentObject, Map<IFieldChangerValue, String> newValues);
}
