package de.telnevia.gdpr.shared.general.model;

/**
 * Marker interface for parent content data container objects.
 *
 * NOTE: At the moment this interface is completely empty.
 *
 */
public interface IParentContentDCObject {

}
