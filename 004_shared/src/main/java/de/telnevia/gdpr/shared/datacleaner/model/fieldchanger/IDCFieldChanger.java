package de.telnevia.gdpr.shared.datacleaner.model.fieldchanger;

import de.telnevia.gdpr.shared.datacleaner.model.IDCChanger;

import java.util.List;
import java.util.Map;

/**
 * <p>Within current application-solution we need a possibility of replacing certain field value for 
 * each issue/project/comment without exploring records directly</p>
 * <p>That means that we should know field of what object we rewrite with a special identifier (tracked and passed outside),
 * and we should have a possibility to retrieve, validate and usefully replace contents of this field
 * </p>
 * <p>This interface gives a roof for different field-changer-entities to support possibility to read, validation and 
 * proper replacement of the arbitrary object-record fields</p>
 * <p>Example 1: a field is a list of commaseparated tags within a text field one line, then we should simply replace them 
 * with different ones</p>
 * <p>Example 2: a field is a JSON, then we should map this JSON to a domain entity, and then manually replace the value 
 * for the corresponding object-record, mapping it into a JSON again, or smth</p>
 *
 */
public interface IDCFieldChanger extends IDCChanger {

	/**
     * Returns type of the field
     * @return field type
     */
    String getType();

    /**
     * Setups internal logic based on the field name
     * @param fieldName name of the field to work with
     */
    void setSelectedObject(String fieldName);

    /**
     * Provides the values of the selected field of a record
     * @param id record identifier
     * @return field values
     */
    List<DCIFieldChangerValue> extractValues(Long id);

    /**
     * Replaces old values of the particular record field with provided new values 
     * according to the logic, implemented by a certain field-changer
     * @param id attaches replacement to a concrete record identifier
     * @param map old values mapped to their replacements
     */
    void applyNewValues(Long id, Map<DCIFieldChangerValue, String> map);
}
