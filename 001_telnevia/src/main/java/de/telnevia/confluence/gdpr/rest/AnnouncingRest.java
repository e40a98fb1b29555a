/*
 * Serves a JAX-RS resource under /announcing for managing announcements and recording how users
 * answer them. Each endpoint reads the current Confluence user from AuthenticatedUserThreadLocal
 * where it needs one, hands the work to AnnouncingService or AnnouncingHistoryService, and turns
 * the returned models into JSON. Dates go out through a Gson that uses the same yyyy-MM-dd HH:mm
 * pattern that parseDate accepts on the way in, so a date read from a response can be sent back
 * unchanged. A GDPRException thrown inside a guarded block becomes an HTTP response through
 * GDPRExceptionHandler. The history endpoints select, sort and then either page the answers as
 * JSON or write all of them into a CSV download.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.telnevia.confluence.gdpr.component.service.AnnouncingHistoryService;
import de.telnevia.confluence.gdpr.component.service.AnnouncingHistorySortService;
import de.telnevia.confluence.gdpr.component.service.AnnouncingService;
import de.telnevia.confluence.gdpr.model.AnnouncingHistoryModel;
import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import de.telnevia.gdpr.shared.general.util.GDPRHttpServletRequestUtils;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring's default scope makes this a singleton, so all requests share one instance. Its final
 * fields are set once in the constructor, and the static dateFormat is the only mutable state
 * shared between requests.
 */
@Component
@Path("/announcing")
@Produces({MediaType.APPLICATION_JSON})
public class AnnouncingRest {
    private static final Logger log = LoggerFactory.getLogger(AnnouncingRest.class);
    // Used both by parseDate for incoming form dates and by getGsonForAnnouncingModel for outgoing
    // model dates, which keeps the two formats in step.
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    // Name of the cookie whose raw value getNextAnnouncing forwards to the service for visitors
    // who may not be logged in.
    private static final String GDPR_ANONYMOUS_ANNOUNCING = "gdpr-anonymous-announcing";
    // SimpleDateFormat keeps mutable parse state and is not thread-safe, so every use of this
    // shared instance goes through the lock in parseDate.
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

    private final GDPRSettingsManager GDPRSettingsManager;
    private final AnnouncingService announcingService;
    private final AnnouncingHistoryService announcingHistoryService;
    private final AnnouncingHistorySortService announcingHistorySortService;
    private final IGDPRUserManager userManager;
    // Imported from the host application rather than created by this plugin; here it only resolves
    // the message text passed to the access checks in the history endpoints.
    @ComponentImport private final I18nResolver i18n;

    // Constructor injection; each collaborator is stored as it arrives and never reassigned.
    @Autowired
    public AnnouncingRest(GDPRSettingsManager GDPRSettingsManager,
                          AnnouncingService announcingService,
                          AnnouncingHistoryService announcingHistoryService,
                          AnnouncingHistorySortService announcingHistorySortService,
                          IGDPRUserManager userManager,
                          I18nResolver i18n) {
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.announcingService = announcingService;
        this.announcingHistoryService = announcingHistoryService;
        this.announcingHistorySortService = announcingHistorySortService;
        this.userManager = userManager;
        this.i18n = i18n;
    }

    @GET
    @Path("/next")
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response getNextAnnouncing(@CookieParam(GDPR_ANONYMOUS_ANNOUNCING) String cookieAnnouncings) {
        // Null when the request comes from an anonymous visitor, which @AnonymousAllowed permits
        // on this endpoint.
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        // The cookie value is passed as received and is null when the cookie is absent; any
        // interpretation of it is left to the service.
        AnnouncingModel announcingModel = this.announcingService.getNextAnnouncingItemForUser(applicationUser, cookieAnnouncings);
        return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAnnouncers(@QueryParam("query") String query) {
        try {
            // The query parameter is null when it is omitted, and it is forwarded unchanged.
            List<AnnouncingModel> announcingModels = this.announcingService.getAnnouncingItemsByPartName(query);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModels)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAnnouncing(@PathParam("id") int id) {
        try {
            // Any failure in the lookup is expected as a GDPRException and handed to the shared
            // handler instead of escaping as a server error.
            AnnouncingModel announcingModel = this.announcingService.getAnnouncingItem(id);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAnnouncing(@PathParam("id") int id) {
        try {
            // On success the body is empty, and only the 200 status reports the deletion.
            this.announcingService.deleteAnnouncingItem(id);
            return Response.ok().build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAnnouncers(@FormParam("isActive") boolean isActive,
                                     @FormParam("startDate") String startDate,
                                     @FormParam("endDate") String endDate,
                                     @FormParam("name") String name,
                                     @FormParam("type") String type,
                                     @FormParam("style") String style,
                                     @FormParam("group") String group,
                                     @FormParam("isQuestionnaire") boolean isQuestionnaire,
                                     @FormParam("isAnonymous") boolean isAnonymous,
                                     @FormParam("windowSize") String windowSize,
                                     @FormParam("accept") String accept,
                                     @FormParam("decline") String decline,
                                     @FormParam("isPinned") boolean isPinned,
                                     @FormParam("title") String title,
                                     @FormParam("content") String content,
                                     @FormParam("pageId") Long pageId,
                                     @FormParam("body") String body) {
        try {
            ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
            // parseDate gives null for a missing or unparseable date, so a malformed startDate or
            // endDate reaches the service as null rather than causing an error here.
            AnnouncingModel announcingModel = this.announcingService.createAnnouncing(applicationUser, isActive, parseDate(startDate), parseDate(endDate), name, type, style, group, isQuestionnaire, isAnonymous, windowSize, accept, decline, isPinned, title, content, pageId, body);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAnnouncers(@PathParam("id") int id,
                                     @FormParam("isActive") boolean isActive,
                                     @FormParam("startDate") String startDate,
                                     @FormParam("endDate") String endDate,
                                     @FormParam("name") String name,
                                     @FormParam("type") String type,
                                     @FormParam("style") String style,
                                     @FormParam("group") String group,
                                     @FormParam("isQuestionnaire") boolean isQuestionnaire,
                                     @FormParam("isAnonymous") boolean isAnonymous,
                                     @FormParam("windowSize") String windowSize,
                                     @FormParam("accept") String accept,
                                     @FormParam("decline") String decline,
                                     @FormParam("title") String title,
                                     @FormParam("isPinned") boolean isPinned,
                                     @FormParam("content") String content,
                                     @FormParam("pageId") Long pageId,
                                     @FormParam("body") String body) {
        try {
            ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
            // Works like the create call but carries the path id, and the form fields are bound by
            // name, so their order in the method signature does not matter.
            AnnouncingModel announcingModel = this.announcingService.updateAnnouncing(id, applicationUser, isActive, parseDate(startDate), parseDate(endDate), name, type, style, group, isQuestionnaire, isAnonymous, windowSize, accept, decline, isPinned, title, content, pageId, body);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/template/{id}")
    public Response createTemplateAnnouncement(@PathParam("id") int templateId) {
        try {
            // Returns the model the service builds from the given template id and serialises it
            // with the same date pattern as every other model.
            AnnouncingModel announcingModel = this.announcingService.createTemplateAnnoucing(templateId);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/status/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateStatus(@PathParam("id") int id, @FormParam("isActive") boolean isActive) {
        try {
            // Only the active flag changes here; the response is the model as the service returns
            // it.
            AnnouncingModel announcingModel = this.announcingService.updateStatus(id, isActive);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/accept/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response acceptAnnouncing(@PathParam("id") int id,
                                     @FormParam("questionnaire") String questionnaire,
                                     @Context HttpServletRequest httpServletRequest) {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        // The client address, worked out from the request by the shared utility, is passed with
        // the answer so the history record can store it.
        String ip = GDPRHttpServletRequestUtils.getRealIpAddress(httpServletRequest);

        // The user may be null for anonymous visitors, since the endpoint allows them.
        this.announcingHistoryService.acceptAnnouncing(id, applicationUser, questionnaire, ip);
        return Response.ok().build();
    }

    @POST
    @Path("/cancel/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response cancelAnnouncing(@PathParam("id") int id,
                                     @FormParam("questionnaire") String questionnaire,
                                     @Context HttpServletRequest httpServletRequest) {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        String ip = GDPRHttpServletRequestUtils.getRealIpAddress(httpServletRequest);

        this.announcingHistoryService.cancelAnnouncing(id, applicationUser, questionnaire, ip);
        return Response.ok().build();
    }

    @POST
    @Path("/clear/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearAnnouncing(@PathParam("id") int id) {
        try {
            // Returns the model the service gives back after clearing, so the caller can refresh
            // its view without a second request.
            AnnouncingModel announcingModel = this.announcingService.clearAnnouncing(id);
            return Response.ok(getGsonForAnnouncingModel().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/html")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearAnnouncing(@FormParam("html") String html) {
        // Only reports validity; the html is neither stored nor changed by this endpoint.
        boolean isHtmlValid = this.announcingService.isHtmlValid(html);

        // Answers with a one-entry JSON object keyed "status" that holds the boolean.
        return Response.ok(new Gson().toJson(Maps.getMapData("status", isHtmlValid))).build();
    }

    @POST
    @Path("/filter")
    public Response filterEvents(@FormParam("page") Integer page,
                                 @FormParam("userName") String userName,
                                 @FormParam("announcing") int announcing,
                                 @FormParam("fromDate") long fromDate,
                                 @FormParam("toDate") long toDate,
                                 @FormParam("orderBy") String orderBy) {
        try {
            // Runs before any data is read; if it throws a GDPRException, the catch below turns
            // that into the response, and nothing from the history is returned.
            this.userManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));

            List<AnnouncingHistoryModel> announcingHistoryModels = new ArrayList<>();

            // A missing announcing form value binds to 0 for a primitive int, so 0 means "no
            // announcement filter". A blank userName likewise means "no user filter", which gives
            // four cases from combined down to unfiltered.
            if (StringUtils.isNotBlank(userName) && announcing != 0) {
                announcingHistoryModels = this.announcingHistoryService.filterAnnouncingHistoryItemsByUserAndAnnouncingId(userName, announcing, fromDate, toDate);
            } else if (StringUtils.isNotBlank(userName)) {
                announcingHistoryModels = this.announcingHistoryService.filterAnnouncingHistoryItemsByUser(userName, fromDate, toDate);
            } else if (announcing != 0) {
                announcingHistoryModels = this.announcingHistoryService.filterAnnouncingHistoryItemsByAnnouncingId(announcing, fromDate, toDate);
            } else {
                announcingHistoryModels = this.announcingHistoryService.getAnnouncingHistoryItems(fromDate, toDate);
            }

            // The return value is not used, so whatever order sortEvents leaves in this list is
            // the order that the page slice below takes from.
            this.announcingHistorySortService.sortEvents(announcingHistoryModels, orderBy);

            // A missing page becomes 0, which clamps to the same first slice as page 1 while the
            // response still echoes 0.
            page = page == null ? 0 : page;
            int offset = this.GDPRSettingsManager.getRowsPerPage();
            // Worked example with 10 rows per page and 25 items: page 3 gives start 20 and end 30,
            // end is clamped to 25, and 5 items are returned with totalPages ceil(2.5) = 3.
            int start = (page - 1) * offset;
            if (start < 0) start = 0;
            int end = start + offset;
            if (end > announcingHistoryModels.size()) end = announcingHistoryModels.size();
            // Handles pages past the end: page 5 with the same numbers gives start 40 and end 25,
            // so start becomes 25 and the slice is empty rather than throwing.
            if (start > end) start = end;
            int totalPages = (int) Math.ceil((double) announcingHistoryModels.size() / (double) offset);

            // subList returns a view over the sorted list, and Gson serialises that view directly.
            announcingHistoryModels = announcingHistoryModels.subList(start, end);

            // A raw map, so Gson serialises the items list, the total page count and the echoed
            // page number by their runtime types.
            Map resultMap = new HashMap();
            resultMap.put("items", announcingHistoryModels);
            resultMap.put("totalPages", totalPages);
            resultMap.put("page", page);

            return Response.ok().entity(new Gson().toJson(resultMap)).build();

        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/export")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getAll(@QueryParam("page") Integer page,
                           @QueryParam("userName") String userName,
                           @QueryParam("announcing") int announcing,
                           @QueryParam("fromDate") long fromDate,
                           @QueryParam("toDate") long toDate,
                           @QueryParam("orderBy") String orderBy) {
        try {
            this.userManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));

            List<AnnouncingHistoryModel> announcingHistoryModels = new ArrayList<>();

            // Uses the same four-way selection as filterEvents but without paging, so the export
            // holds every matching row.
            if (StringUtils.isNotBlank(userName) && announcing != 0)
                announcingHistoryModels = this.announcingHistoryService.filterAnnouncingHistoryItemsByUserAndAnnouncingId(userName, announcing, fromDate, toDate);
            else if (StringUtils.isNotBlank(userName))
                announcingHistoryModels = this.announcingHistoryService.filterAnnouncingHistoryItemsByUser(userName, fromDate, toDate);
            else if (announcing != 0)
                announcingHistoryModels = this.announcingHistoryService.filterAnnouncingHistoryItemsByAnnouncingId(announcing, fromDate, toDate);

            // Covers the unfiltered case that the chain above leaves out, replacing the empty
            // initial list.
            if (announcing == 0 && StringUtils.isBlank(userName))
                announcingHistoryModels = this.announcingHistoryService.getAnnouncingHistoryItems(fromDate, toDate);

            this.announcingHistorySortService.sortEvents(announcingHistoryModels, orderBy);

            String fileName = "announcing-statistics";
            // The CSV is written to a temporary file first and then read back into memory as the
            // response body.
            File file = File.createTempFile(fileName, "csv");
            byte[] content;
            // The header row is printed when the printer is created, and each record below fills
            // the columns in this order.
            final CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Name", "User", "Date", "IP", "Result", "Response");
            try (FileWriter fileWriter = new FileWriter(file);
                 CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat)) {
            // strips HTML tags from the user column
            Pattern p = Pattern.compile("(<([^>]+)>)");
            // Created per request, so it needs no locking, unlike the shared dateFormat; month
            // names follow the server's default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

            // forEach cannot throw checked exceptions, so an IOException from printRecord is
            // wrapped and then caught as UncheckedIOException further down.
            announcingHistoryModels.forEach(announcingHistoryModel -> {
                try {
                    // The tag pattern drops anything from '<' to the next '>', so a user value of
                    // <b>Ann</b> is exported as Ann.
                    csvFilePrinter.printRecord(announcingHistoryModel.getName(), p.matcher(announcingHistoryModel.getUser()).replaceAll(""), formatter.format(announcingHistoryModel.getTimeStamp()), announcingHistoryModel.getIp(), announcingHistoryModel.getAnswer(), announcingHistoryModel.getResponse());
                } catch (IOException e) {
                    // a row that cannot be written aborts the export
                    throw new UncheckedIOException(e);
                }
            });

            // The buffered text has to be pushed to disk before readAllBytes, or the body could
            // lack its last rows.
            fileWriter.flush();
            fileWriter.close();
            csvFilePrinter.close();
            // The bytes are read before the finally block deletes the file, so the response does
            // not depend on the file afterwards.
            content = Files.readAllBytes(file.toPath());
            } finally {
                // Runs whether writing succeeded or not, so a failed export leaves no temporary
                // file behind.
                file.delete();
            }

            Response.ResponseBuilder response = Response.ok(content);
            // Makes browsers save the body as announcing-statistics.csv instead of showing it.
            response.header("Content-Disposition", "attachment; filename=\"" + fileName + ".csv\"");

            return response.build();

        } catch (IOException | UncheckedIOException e) {
            e.printStackTrace();
            // I/O failures, including the wrapped per-row ones, become a 500 whose body is the
            // exception message as a JSON string.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new Gson().toJson(e.getMessage())).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/pinned")
    @AnonymousAllowed
    public Response getPinnedAnnouncements() {
        // Null for anonymous visitors; the service receives that null and decides what to return
        // for them.
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        List<AnnouncingModel> announcingModels = this.announcingService.getPinnedAnnouncements(applicationUser);

        return Response.ok(getGsonForAnnouncingModel().toJson(announcingModels)).build();
    }

    @PUT
    @Path("/{action}/{id}")
    @AnonymousAllowed
    public Response updatePinnedAnnouncement(@PathParam("action") String action,
                                             @PathParam("id") int id,
                                             @FormParam("questionnaire") String questionnaire) {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();

        // The endpoint accepts anonymous calls at the REST layer, but this check answers every
        // call without a user with 403, so only logged-in users reach the service.
        if (applicationUser != null) {
            boolean result = this.announcingHistoryService.updatePinnedAnnouncing(action, id, applicationUser, questionnaire);
            // The service's boolean is wrapped as a one-entry JSON object keyed "success".
            return Response.ok(new Gson().toJson(Maps.getMapData("success", result))).build();
        } else {
            return Response.status(Response.Status.FORBIDDEN).entity(new Gson().toJson("You are not authenticated")).build();
        }
    }

    // A new Gson is built on every call, so no serialiser state is shared between requests.
    private Gson getGsonForAnnouncingModel() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }

    // Turns a form date into a Date, or null when the text is absent or does not start with a
    // yyyy-MM-dd HH:mm value, so callers never see a ParseException.
    private Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            // The lock serialises use of the shared static formatter across concurrent requests.
            synchronized (dateFormat) {
                return dateFormat.parse(dateString);
            }
        } catch (ParseException e) {
            // Unparseable input is treated the same as no date at all.
            return null;
        }
    }
}
