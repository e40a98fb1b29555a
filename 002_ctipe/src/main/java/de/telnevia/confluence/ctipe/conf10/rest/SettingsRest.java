/*
 * Reads and writes the app's Configuration as JSON through AppSettingsManager. GET returns the
 * settings resolved for the logged-in user. POST stores a configuration and is limited to users
 * that SAL UserManager reports as system admins or admins. Both endpoints identify the user
 * through AuthenticatedUserThreadLocal.
 */
package de.telnevia.confluence.ctipe.conf10.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;

import de.telnevia.confluence.ctipe.conf10.component.AppSettingsManager;
import de.telnevia.confluence.ctipe.shared.model.Configuration;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/settings")
public class SettingsRest {

    private final AppSettingsManager appSettingsManager;
    @ComponentImport private final UserManager userManager;

    @Autowired
    public SettingsRest(final AppSettingsManager appSettingsManager, final UserManager userManager) {
        this.appSettingsManager = appSettingsManager;
        this.userManager = userManager;
    }

    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response loadConfiguration() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // Anonymous requests get 401 with a plain-text message instead of settings.
        if (confluenceUser != null) {
            // AppSettingsManager resolves the configuration for this user, and Gson serializes it
            // directly into the response body.
            Configuration configuration = appSettingsManager.getSettingsForUser(confluenceUser);
            return Response.ok(new Gson().toJson(configuration)).build();
        }
        return Response.status(Response.Status.UNAUTHORIZED).entity("Anonymous user are not able to use Inline Table Editing features").build();
    }

    @POST
    @Path("/")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setConfiguration(Configuration configuration) {
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // The null check comes first so getKey is never called on an anonymous request. Either
        // admin check alone is enough to save.
        if (confluenceUser != null && (userManager.isSystemAdmin(confluenceUser.getKey()) || userManager.isAdmin(confluenceUser.getKey()))) {
            appSettingsManager.saveSettings(configuration);
            return Response.ok().build();
        }
        // Anonymous users and signed-in non-admins both receive this 403, and nothing is saved.
        return Response.status(Response.Status.FORBIDDEN).entity("You don't have permissions to get this data").build();
    }

}
