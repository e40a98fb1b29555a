/*
 * Exposes announcement statistics over REST under /announcements-statistics: a paged, filtered
 * history search, deletion of one statistic, a file export and the current user's statistics.
 * Every endpoint has the same shape: build a log helper named after the running method, log start,
 * delegate to AnnouncementService or AnnouncementHistoryService, log stop, and return the result
 * as JSON from a date-aware Gson. A GDPRException from a service is turned into a response by
 * GDPRExceptionHandler after the stop log, so each caught failure still closes the start/stop
 * pair; other exceptions are not caught. The class keeps no state beyond the two injected
 * services.
 */
package de.telnevia.gdpr.announcement.rest;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementStatisticExportModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncingHistorySearchResultModel;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementHistoryService;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementService;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/announcements-statistics")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class AnnouncementsStatisticRest {
    private static final Logger log = LoggerFactory.getLogger(AnnouncementsStatisticRest.class);

    /**
     * The announcement service handles deletion and the per-user listing, while the history
     * service handles search and export.
     */
    private final AnnouncementService announcementService;
    private final AnnouncementHistoryService announcementHistoryService;

    @Autowired
    public AnnouncementsStatisticRest(AnnouncementService announcementService,
                                      AnnouncementHistoryService announcementHistoryService) {
        this.announcementService = announcementService;
        this.announcementHistoryService = announcementHistoryService;
    }

    /**
     * All parameters are optional query values and arrive as null when absent, including the boxed
     * page, limit, version and announcingId. They are forwarded unchanged, so any defaulting, and
     * the parsing of fromDate and toDate, happens in the history service. partName is declared
     * sixth here but passed last to the service, after orderBy.
     */
    @GET
    @Path("/")
    public Response getAnnouncementsStatistics(@QueryParam("page") Integer page,
                                               @QueryParam("limit") Integer limit,
                                               @QueryParam("userName") String userName,
                                               @QueryParam("version") Integer version,
                                               @QueryParam("announcingId") Integer announcingId,
                                               @QueryParam("partName") String partName,
                                               @QueryParam("fromDate") String fromDate,
                                               @QueryParam("toDate") String toDate,
                                               @QueryParam("orderBy") String orderBy) {
        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod()
                .getName());
        // The helper was named through an anonymous Object subclass, whose getEnclosingMethod()
        // yields this method's name at runtime. Start is logged before any work so that the
        // matching stop brackets the service call.
        log.debug(logHelper.start());

        try {
            // Todo: Parameter validation

            // Execution
            AnnouncingHistorySearchResultModel result = announcementHistoryService.getAnnouncementsStatistics(page, limit,
                    userName, version, announcingId, fromDate, toDate, orderBy, partName);

            // Logging
            log.debug(logHelper.stop());

            // Result
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(result)).build();
        } catch (GDPRException e) {
            // Logging
            log.debug(logHelper.stop());

            // Stop is logged before delegating so the timing pair closes, and the handler builds
            // the response returned for the failure.
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * The id is a primitive int path segment, so a non-numeric id is rejected by the JAX-RS
     * runtime before this method runs. The model returned by the service for the deleted statistic
     * is sent back as JSON.
     */
    @DELETE
    @Path("/{id}")
    public Response deleteAnnouncementsStatistic(@PathParam("id") int id) {
        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());

        try {
            // Todo: Parameter Validation

            // Execution
            AnnouncementModel announcementModel = announcementService.deleteAnnouncementsStatistic(id);

            // Logging
            log.debug(logHelper.stop());

            // Result
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementModel)).build();
        } catch (GDPRException e) {
            // Logging
            log.debug(logHelper.stop());

            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * This overrides the class-level JSON media type with text/plain for this endpoint only. The
     * request body is read into an AnnouncementStatisticExportModel, and the service writes the
     * export to a File.
     */
    @POST
    @Path("/export")
    @Produces(MediaType.TEXT_PLAIN)
    public Response exportAnnouncementsStatistics(AnnouncementStatisticExportModel requestModel) {
        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod()
                .getName());
        log.debug(logHelper.start());

        try {
            // Execution
            File file = announcementHistoryService.exportAnnouncementStatistic(requestModel);

            StreamingOutput stream = output -> {
                try {
                    Files.copy(file.toPath(), output);
                } finally {
                    file.delete();
                }
            };
            Response.ResponseBuilder response = Response.ok(stream);
            // The file is streamed and then deleted. The Content-Disposition header marks it as a
            // download and reuses the file's own name, so renaming the export in the service
            // changes the name the client saves.
            response.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");

            // Logging
            log.debug(logHelper.stop());

            // Result
            return response.build();
        } catch (GDPRException e) {
            // Logging
            log.debug(logHelper.stop());

            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/user")
    public Response getUsersAnnouncementsStatistics() {
        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());

        try {
            // This endpoint takes no parameters, so which user's statistics come back is decided
            // inside the service.
            List<AnnouncementModel> result = announcementService.getUsersAnnouncementsStatistics();

            // Logging
            log.debug(logHelper.stop());

            // Result
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(result)).build();
        } catch (GDPRException e) {
            // Logging
            log.debug(logHelper.stop());

            return GDPRExceptionHandler.handler(e);
        }
    }
}
