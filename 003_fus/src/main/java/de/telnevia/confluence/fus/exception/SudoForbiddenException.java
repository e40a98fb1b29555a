/*
 * Checked exception carrying a message, which SudoResources.doSudo turns into a 403 JSON body.
 */
package de.telnevia.confluence.fus.exception;

public class SudoForbiddenException extends Exception {
    public SudoForbiddenException(String message) {
        super(message);
    }
}
