/*
 * Exception that carries the HTTP 400 Bad Request status.
 */
package de.telnevia.gdpr.shared.general.exception;

import javax.ws.rs.core.Response;

public class GDPRBadRequestException extends GDPRException {

    public GDPRBadRequestException(String message) {
        super(message, Response.Status.BAD_REQUEST);
    }
}
