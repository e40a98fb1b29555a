package de.telnevia.gdpr.shared.datacleanerOLD.model.fieldchanger;

/**
 * intermediate container to transport a unique id with the internal value. may be used
 * to combine multiple values with the same value, to a unique id to distinguish them
 */
@SuppressWarnings("unused")
public interface IFieldChangerValue {

    Long getId();

    String getValue();
}
