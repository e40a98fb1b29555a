/*
 * Declares an empty class with no fields, methods or component annotation.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.service;

public class DCRuleService {
}
