package de.telnevia.gdpr.shared.datacleanerOLD.model;

/**
 * Marker interface for searched content.
 */
public interface IContentObject {

}
