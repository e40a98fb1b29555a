/*
 * Exception that carries the HTTP 401 Unauthorized status.
 */
package de.telnevia.gdpr.shared.general.exception;

import javax.ws.rs.core.Response;

public class GDPRUnauthorizedException extends GDPRException {
    public GDPRUnauthorizedException(String message) {
        super(message, Response.Status.UNAUTHORIZED);
    }
}
