/*
 * Serves announcements to end users under /announcements-for-user, and both endpoints are marked
 * AnonymousAllowed so they can be called without login. The GET endpoint lists announcements for a
 * content type and parent key, passing the raw value of the gdpr-anonymous-announcing cookie to
 * the service. The PUT endpoint records a user's answer and questionnaire for one announcement,
 * together with the caller's IP address. Both use the same start/stop logging shape as the other
 * REST resources and hold only the injected services.
 */
package de.telnevia.gdpr.announcement.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import de.telnevia.gdpr.shared.general.util.GDPRHttpServletRequestUtils;
import de.telnevia.gdpr.announcement.model.AnnouncementUserUpdateRequestModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementHistoryService;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementService;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Path("/announcements-for-user")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class UserAnnouncementsRest {
    private static final Logger log = LoggerFactory.getLogger(UserAnnouncementsRest.class);
    private final String GDPR_ANONYMOUS_ANNOUNCING = "gdpr-anonymous-announcing";

    private final AnnouncementService announcementService;
    private final AnnouncementHistoryService announcementHistoryService;

    @Autowired
    public UserAnnouncementsRest(AnnouncementService announcementService,
                                 AnnouncementHistoryService announcementHistoryService) {
        this.announcementService = announcementService;
        this.announcementHistoryService = announcementHistoryService;
    }

    /**
     * type and parentContentKey are optional and are forwarded as null when absent. The cookie
     * value is also null when the client sends no such cookie. A GDPRException is turned into a
     * response by GDPRExceptionHandler after the stop log.
     */
    @GET
    @Path("/")
    @AnonymousAllowed
    public Response getAnnouncementsForUser(@QueryParam("type") String type,
                                            @QueryParam("parentContentKey") String parentContentKey,
                                            @CookieParam("gdpr-anonymous-announcing") String cookieAnnouncements) {

        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod()
                .getName());
        log.debug(logHelper.start());

        try {
            // Execution
            List<AnnouncementModel> announcementModels = announcementService.getAnnouncementsForUser(cookieAnnouncements,
                    type, parentContentKey);

            // Logging
            log.debug(logHelper.stop());

            // Result
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementModels)).build();
        } catch (GDPRException e) {
            // Logging
            log.debug(logHelper.stop());

            return GDPRExceptionHandler.handler(e);
        }

    }

    /**
     * The request body is bound to requestModel, and HttpServletRequest is injected from the
     * request context so the client's address can be read. Nothing is caught here, so an exception
     * from the service goes to the framework instead of GDPRExceptionHandler, and the stop log is
     * then not written.
     */
    @PUT
    @Path("/{id}")
    @AnonymousAllowed
    public Response updateAnnouncementForUser(@PathParam("id") int id,
                                              @RequestBody AnnouncementUserUpdateRequestModel requestModel,
                                              @Context HttpServletRequest httpServletRequest) {
        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod()
                .getName());
        log.debug(logHelper.start());

        // Execution
        String ip = GDPRHttpServletRequestUtils.getRealIpAddress(httpServletRequest);
        // The IP resolved by GDPRHttpServletRequestUtils is passed along with the answer, the
        // questionnaire and the path id. On success the response is an empty 200.
        announcementHistoryService.updateAnnouncementForUser(requestModel.getAnswer(), requestModel.getQuestionnaire(),
                id, ip);

        // Logging
        log.debug(logHelper.stop());

        // Result
        return Response.ok().build();
    }


}
