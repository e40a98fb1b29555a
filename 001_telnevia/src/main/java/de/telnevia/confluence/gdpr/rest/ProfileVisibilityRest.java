/*
 * Exposes profile visibility as REST calls that pass straight through to ProfileVisibilityService.
 * The calls cover listing, adding and deleting rules, an on/off state, the current user's own
 * hide/show choice, announcements for that user, and recording an answer identified by id. Rule
 * and state calls map a GDPRException from the service through GDPRExceptionHandler. The per-user
 * calls instead read the user from the request thread and answer 500 with no body when there is
 * none. Rule changes respond with the rule list the service returns, so the client can redraw
 * without a second request.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.service.ProfileVisibilityService;
import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import de.telnevia.confluence.gdpr.model.ConfigOwnProfile;
import de.telnevia.confluence.gdpr.model.ProfileVisibilityRuleModel;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/profile-visibility")
public class ProfileVisibilityRest {

    private ProfileVisibilityService profileVisibilityService;

    @Autowired
    public ProfileVisibilityRest(ProfileVisibilityService profileVisibilityService) {
        this.profileVisibilityService = profileVisibilityService;
    }

    @GET
    @Path("/")
    @Produces("application/json")
    public Response getAllRules() {
        try {
            // The selected group names are computed from the same rules list just loaded, so both
            // parts of the response describe one snapshot.
            List<ProfileVisibilityRuleModel> rules = profileVisibilityService.getItems();
            List<String> selectedGroups = profileVisibilityService.getTargetGroupNames(rules);
            Map<String, Object> resultMap = Maps.getMapData("rules", rules, "selectedGroups", selectedGroups);
            return Response.ok(new Gson().toJson(resultMap)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/")
    @Produces("application/json")
    public Response addRule(
            @FormParam("targetGroup") String targetGroup,
            @FormParam("visibleGroups") String visibleGroups
    ) {
        try {
            // visibleGroups arrives as one string and is passed on unparsed, so its format is
            // whatever the service expects.
            List<ProfileVisibilityRuleModel> items = profileVisibilityService.addItem(targetGroup, visibleGroups);
            return Response.ok(new Gson().toJson(items)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @DELETE
    @Path("/")
    @Produces("application/json")
    public Response deleteRule(
            @FormParam("targetGroupName") String targetGroupName
    ) {
        try {
            // Deletion is addressed by the target group name alone; the response is the list the
            // service returns afterwards.
            List<ProfileVisibilityRuleModel> items = profileVisibilityService.deleteItem(targetGroupName);
            return Response.ok(new Gson().toJson(items)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * Three methods share the name addRule, and JAX-RS tells them apart by HTTP method and path.
     * This one is POST /state, and the parameterless one below is GET /state.
     */
    @POST
    @Path("/state")
    @Produces("application/json")
    public Response addRule(
            @FormParam("state") String state
    ) {
        try {
            // state is passed on as the raw form string, with no check here.
            profileVisibilityService.setState(state);
            return Response.ok().build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/state")
    @Produces("application/json")
    public Response addRule() {
        try {
            String state = profileVisibilityService.getState();
            return Response.ok(new Gson().toJson(Maps.getMapData("state", state))).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/my")
    @Produces("application/json")
    public Response getMyProfileVisibilitySettings() {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        // Anonymous requests have no user on the thread and get a 500 with no body.
        if (applicationUser != null) {
            ConfigOwnProfile configOwnProfile = profileVisibilityService.getPersonalProfileVisibilitySettings(applicationUser);
            return Response.ok(new Gson().toJson(Maps.getMapData("configOwnProfile", configOwnProfile))).build();
        }
        return Response.serverError().build();
    }

    @POST
    @Path("/my/show")
    @Produces("application/json")
    public Response showMyProfile() {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        if (applicationUser != null) {
            // The flag passed is false for /my/show and true for /my/hide.
            profileVisibilityService.setUserProfileVisibilitySettings(applicationUser, false);
            return Response.ok().build();
        }
        return Response.serverError().build();
    }

    @POST
    @Path("/my/hide")
    @Produces("application/json")
    public Response hideMyProfile() {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        if (applicationUser != null) {
            profileVisibilityService.setUserProfileVisibilitySettings(applicationUser, true);
            return Response.ok().build();
        }
        return Response.serverError().build();
    }

    @GET
    @Path("/announcing")
    @Produces("application/json")
    public Response getAnnouncementByUsername() {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        if (applicationUser != null) {
            // Announcements are looked up only for the calling user.
            List<AnnouncingModel> announcingModels = profileVisibilityService.getAnnouncementByUser(applicationUser);
            return Response.ok(new Gson().toJson(announcingModels)).build();
        }
        return Response.serverError().build();
    }

    @POST
    @Path("/update-answer/{id}/{answer}")
    @Produces("application/json")
    public Response updateAnswer(
            @PathParam("id") int id,
            @PathParam("answer") String answer,
            @FormParam("questionnaire") String questionnaire,
            @Context HttpServletRequest httpServletRequest
    ) {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        // The remote address is read before the user check and stored with the answer; behind a
        // proxy it is the proxy's address.
        String ip = httpServletRequest.getRemoteAddr();
        if (applicationUser != null) {
            // The user is identified by the string value of its key, not its name. id and answer
            // come from the path, while questionnaire comes from the form body.
            boolean result = profileVisibilityService.updateAnswer(id, answer, applicationUser.getKey().getStringValue(), questionnaire, ip);
            // A false result from the service is reported as 404.
            if (result) {
                return Response.ok(Response.Status.OK).build();
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.serverError().build();
    }

}
