/*
 * Exception that carries the HTTP 404 Not Found status.
 */
package de.telnevia.gdpr.shared.general.exception;

import javax.ws.rs.core.Response;

public class GDPRNotFoundException extends GDPRException {

    public GDPRNotFoundException(String message) {
        super(message, Response.Status.NOT_FOUND);
    }
}
