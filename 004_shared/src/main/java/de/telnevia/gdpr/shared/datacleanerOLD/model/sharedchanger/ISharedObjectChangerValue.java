/*
 * Read-only description of one affected field: its type, numeric id and name.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.sharedchanger;

public interface ISharedObjectChangerValue {

    String getType();
    Long getFieldId();
    String getFieldName();
}
