/*
 * Serves /intro endpoints that, for a module and user name taken from the path, report or clear
 * whether an intro has been shown, by passing the call to IntroManager. Neither endpoint checks
 * the caller here. Any exception becomes a 500 whose body is the exception message as JSON.
 */
package de.telnevia.confluence.gdpr.rest;

import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.manager.IntroManager;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/intro")
@Produces(MediaType.APPLICATION_JSON)
public class IntroRest {
    private static final Logger logger = LoggerFactory.getLogger(IntroRest.class);

    private final IntroManager introManager;

    @Autowired
    public IntroRest(IntroManager introManager) {
        this.introManager = introManager;
    }

    @GET
    @Path("/{module}/{userName}")
    public Response isIntroShowed(@PathParam("module") String module, @PathParam("userName") String userName) {
        try {
            // The answer is sent as a bare JSON true or false.
            boolean isIntroShowed = this.introManager.isIntroShowed(module, userName);
            return Response.ok().entity(new Gson().toJson(isIntroShowed)).build();
        } catch (Exception e) {
            // If the exception has no message, Gson writes the JSON literal null.
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
    }

    @DELETE
    @Path("/{module}/{userName}")
    public Response flushIntro(@PathParam("module") String module, @PathParam("userName") String userName) {
        try {
            this.introManager.deleteIntroMarker(module, userName);
            // A successful delete answers with an empty 200.
            return Response.ok().build();
        } catch (Exception e) {
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
    }
}
