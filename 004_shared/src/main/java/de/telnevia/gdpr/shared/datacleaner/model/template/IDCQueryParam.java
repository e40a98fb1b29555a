/*
 * Read-only contract pairing a query string with its type label.
 */
package de.telnevia.gdpr.shared.datacleaner.model.template;

public interface IDCQueryParam {
    String getType();
    String getQuery();
}
