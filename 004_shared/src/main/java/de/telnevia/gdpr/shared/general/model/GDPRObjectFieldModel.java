/*
 * Declares an empty public class with no fields or methods.
 */
package de.telnevia.gdpr.shared.general.model;

public class GDPRObjectFieldModel {
}
