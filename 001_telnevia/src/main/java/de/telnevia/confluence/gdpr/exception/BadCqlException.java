/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package de.telnevia.confluence.gdpr.exception;

public class BadCqlException extends Exception {
    public BadCqlException(final String message) {
        super(message);
    }
}
