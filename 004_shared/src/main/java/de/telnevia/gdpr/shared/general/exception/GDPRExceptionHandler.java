/*
 * Converts a GDPRException into a JSON HTTP response that uses the exception's status.
 */
package de.telnevia.gdpr.shared.general.exception;

import com.google.common.collect.ImmutableMap;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public final class GDPRExceptionHandler {

    private GDPRExceptionHandler() {

    }

    /**
     * The body is an object with a single "message" field; ImmutableMap.of rejects null values, so
     * an exception with a null message throws NullPointerException here.
     */
    public static Response handler(GDPRException exception) {
        return Response
                .status(exception.getStatus())
                .entity(ImmutableMap.of("message", exception.getMessage()))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
}
