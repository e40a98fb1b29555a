/*
 * Exception that carries the HTTP 403 Forbidden status.
 */
package de.telnevia.gdpr.shared.general.exception;

import javax.ws.rs.core.Response;

public class GDPRForbiddenException extends GDPRException {

    public GDPRForbiddenException(String message) {
        super(message, Response.Status.FORBIDDEN);
    }
}
