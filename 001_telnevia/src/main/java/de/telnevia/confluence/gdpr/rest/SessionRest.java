/*
 * Offers one DELETE endpoint at /sessions/user that asks SessionService to remove the session
 * behind the incoming servlet request and answers 200 with an empty body on success; a
 * GDPRException from the service is turned into a response by GDPRExceptionHandler.
 */
package de.telnevia.confluence.gdpr.rest;

import de.telnevia.confluence.gdpr.component.service.SessionService;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/sessions")
public class SessionRest {

    private static final Logger log = LoggerFactory.getLogger(SessionRest.class);

    private final SessionService sessionService;

    public SessionRest(final SessionService sessionService) {
        this.sessionService = sessionService;
    }

    @DELETE
    @Path("/user")
    public Response deleteUserSession(@Context final HttpServletRequest httpServletRequest) {
        // The anonymous class exists only to read the enclosing method's name, deleteUserSession,
        // for the log helper's start and stop messages.
        final GDPRLogHelper logHelper =
                new GDPRLogHelper(new Object() {
                }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());

        try {

            sessionService.deleteUserSession(httpServletRequest);

            return Response.ok().build();
        } catch (final GDPRException e) {
            // The stop message is written only on this failure path; success returns without it.
            log.debug(logHelper.stop());

            return GDPRExceptionHandler.handler(e);
        }

    }
}
