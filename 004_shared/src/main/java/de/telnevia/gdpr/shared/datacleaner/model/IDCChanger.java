package de.telnevia.gdpr.shared.datacleaner.model;

/**
 * <p>This interface marks classes that are able to replace entities based on some internal features and 
 * preliminary passed information </p>
 *
 */
public interface IDCChanger {
}
