/*
 * An unchecked exception that pairs its message with a JAX-RS Response.Status; getStatus returns
 * that status unchanged, even if it is null.
 */
package de.telnevia.gdpr.shared.general.exception;

import javax.ws.rs.core.Response;

public class GDPRException extends RuntimeException {

    private final Response.Status status;

    public GDPRException(String message, Response.Status status) {
        super(message);
        this.status = status;
    }

    public Response.Status getStatus() {
        return status;
    }
}
