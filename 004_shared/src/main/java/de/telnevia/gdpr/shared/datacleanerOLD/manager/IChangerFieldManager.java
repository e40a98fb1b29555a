/*
 * Supplies field data for the data cleaner: key-value lists of text, user and shared-object
 * fields, plain lists of content and shared-object field names, and maps from keys to field
 * changers and shared-object changers.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.manager;

import de.telnevia.gdpr.shared.datacleanerOLD.model.KeyValueModel;
import de.telnevia.gdpr.shared.datacleanerOLD.model.fieldchanger.IFieldChanger;
import de.telnevia.gdpr.shared.datacleanerOLD.model.sharedchanger.ISharedObjectChanger;

import java.util.List;
import java.util.Map;

public interface IChangerFieldManager {

    List<KeyValueModel> getTextFields();

    List<KeyValueModel> getUserFields();

    List<String> getAllContentFieldNames();

    List<KeyValueModel> getSharedObjectFields();

    List<String> getAllSharedObjectFieldNames();

    Map<String, IFieldChanger> getFieldChangers();

    Map<String, ISharedObjectChanger> getSharedObjectChangers();
}
