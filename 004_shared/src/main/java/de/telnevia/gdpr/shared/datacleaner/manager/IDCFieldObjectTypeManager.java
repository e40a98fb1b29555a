package de.telnevia.gdpr.shared.datacleaner.manager;

/**
 * <p>This interface manages basic type among all the existing fields of all the existing modules</p>
 * <p>So the main task this interface provides is to return a type of any module field based only on this field's name. 
 * It doesn't guarantee that this field name exists within ISRC for any module, but if it does, corresponding type will be returned</p>
 *
 */
public interface IDCFieldObjectTypeManager {

    /**
     * Returns basic type for field name, raw type means if it is a string, integer or smth else,
     * not mentioning some business-logic designed classes, like DCCustomUserModel, etc.
     * @param fieldName Any field name within the context of ISRC
     * @return basic type for passed field name
     */
    String getTypeByField(String fieldName);

}
