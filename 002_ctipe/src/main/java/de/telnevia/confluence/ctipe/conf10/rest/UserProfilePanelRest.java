/*
 * Lets the signed-in user read and store their own settings through AppSettingsManager. GET
 * serializes the stored settings to JSON with Gson, and POST saves the posted UserSettings.
 * Anonymous callers get 200 with no body on GET, and their POST is ignored but still answered with
 * 200.
 */
package de.telnevia.confluence.ctipe.conf10.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.gson.Gson;

import de.telnevia.confluence.ctipe.conf10.component.AppSettingsManager;
import de.telnevia.confluence.ctipe.shared.model.UserSettings;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/userprofilepanel")
@Produces("application/json")
public class UserProfilePanelRest {

    private final AppSettingsManager appSettingsManager;
    /**
     * Shared Gson instance, used only to serialize loaded settings.
     */
    private final Gson gson = new Gson();

    @Autowired
    public UserProfilePanelRest(AppSettingsManager appSettingsManager) {
        this.appSettingsManager = appSettingsManager;
    }

    @Path("settings")
    @GET
    @Consumes("application/json")
    public Response loadSettings() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // The current user comes from the request thread; null means no one is signed in.
        if (confluenceUser != null) {
            return Response
                .ok(gson.toJson(appSettingsManager.getUserSettings(confluenceUser))).build();
        }

        return Response.ok().build();
    }

    @Path("settings")
    @POST
    @Consumes("application/json")
    public Response saveSettings(UserSettings userSettings) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // Settings are saved under the calling user only, never under an id taken from the
        // request.
        if (confluenceUser != null) {
            appSettingsManager.setSettings(confluenceUser, userSettings);
        }

        return Response.ok().build();
    }

}
