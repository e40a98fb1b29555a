package de.telnevia.gdpr.shared.datacleanerOLD.model;

/**
 * Interface to mark classes as changer. Does not define functions, has no parameters. Only used for type separation
 */
public interface Changer {
}
