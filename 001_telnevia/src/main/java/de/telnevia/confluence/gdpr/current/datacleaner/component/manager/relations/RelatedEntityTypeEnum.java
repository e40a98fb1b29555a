/*
 * An enum with no constants; a variable of this type can only hold null.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager.relations;

public enum RelatedEntityTypeEnum {}
