package de.telnevia.gdpr.shared.datacleaner.model.sharedchanger;

import de.telnevia.gdpr.shared.datacleanerOLD.model.Changer;
import de.telnevia.gdpr.shared.datacleanerOLD.model.sharedchanger.ISharedObjectChangerValue;

import java.util.List;

/**
 * <p>Handles fields that are stored within shared objects, where one data piece
 * has to be propagated to multiple places</p>
 *
 */
public interface IDCSharedObjectChanger extends Changer {

	/**
     * This method returns all the values from the field of records within all the modules 
     * according to the stored field names within the implementations of this class
     * @param modules all module names
     * @return extracted values
     */
    List<ISharedObjectChangerValue> extractValues(List<String> modules);

    /**
     * This method modifies values of all the fields
     * according to the stored field names within the implementations of this class
     * @param modules module names
     * @param value new value
     * @return resulting values
     */
    List<ISharedObjectChangerValue> applyNewValues(List<String> modules, String value);
}
