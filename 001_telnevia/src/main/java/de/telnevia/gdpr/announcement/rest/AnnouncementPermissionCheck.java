/*
 * Exposes one JSON endpoint that takes a permission-check request from the POST body, hands it
 * unchanged to AnnouncementService.checkPermission, and serializes the returned model with the
 * date-format serializer from GDPRJsonUtils. A GDPRException from the service becomes a response
 * built by GDPRExceptionHandler.handler instead of propagating, and both paths write the log
 * helper's stop marker before returning.
 */
package de.telnevia.gdpr.announcement.rest;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementCheckPermissionModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementCheckPermissionRequestModel;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementService;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Path("/announcement-permission-check")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class AnnouncementPermissionCheck {

    private static final Logger log = LoggerFactory.getLogger(AnnouncementPermissionCheck.class);

    /**
     * Injected once through the constructor; the class keeps no other state, so every request
     * depends only on its body and this service.
     */
    private final AnnouncementService announcementService;

    @Autowired
    public AnnouncementPermissionCheck(AnnouncementService announcementService) {
        this.announcementService = announcementService;
    }

    @POST
    @Path("/")
    public Response checkPermission(@RequestBody AnnouncementCheckPermissionRequestModel requestModel) {
        // The empty anonymous class lets getEnclosingMethod() report this method's name,
        // checkPermission, which labels the start and stop debug lines.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementCheckPermissionModel result = announcementService.checkPermission(requestModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(result)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
