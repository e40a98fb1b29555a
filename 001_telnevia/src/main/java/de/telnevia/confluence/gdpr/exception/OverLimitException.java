/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package de.telnevia.confluence.gdpr.exception;

public class OverLimitException extends Exception {
    public OverLimitException(final String message) {
        super(message);
    }
}
