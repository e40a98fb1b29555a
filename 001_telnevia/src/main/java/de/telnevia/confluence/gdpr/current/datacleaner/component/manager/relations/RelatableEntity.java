/*
 * Marker interface with no methods, serving as the bound for relation endpoints.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager.relations;

public interface RelatableEntity {}
