/*
 * Serves the permission-monitoring screens: two POST endpoints return one page of historical or
 * current permission events as JSON, and two GET endpoints export the same queries as CSV
 * downloads. Each request first checks access, then asks PermissionMonitoringService for the event
 * list, passing "html" or "csv" as the output kind, and either pages that list or writes it out
 * here. The JSON endpoints slice the list by the rows-per-page value from GDPRSettingsManager. The
 * exports refuse lists above maxExportItems and build the file through a temporary file that is
 * read back and deleted before the response is sent.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.manager.SecurityCheckManager;
import de.telnevia.confluence.gdpr.component.service.PermissionMonitoringService;
import de.telnevia.confluence.gdpr.model.EventModel;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/permission-monitoring")
public class PermissionMonitoringRest {

    private final PermissionMonitoringService permissionMonitoringService;
    /**
     * The field has the same name as its type, so in an expression such as
     * GDPRSettingsManager.getRowsPerPage() the name resolves to this injected instance, not to the
     * class.
     */
    private final GDPRSettingsManager GDPRSettingsManager;
    private final SecurityCheckManager securityCheckManager;
    private final IGDPRUserManager userManager;
    /**
     * Upper bound on rows per CSV export: a list of exactly 10000 events is still exported, while
     * 10001 gets a 406 response with no body.
     */
    private int maxExportItems = 10000;
    @ComponentImport
    private final I18nResolver i18n;

    @Autowired
    public PermissionMonitoringRest(
            PermissionMonitoringService permissionMonitoringService,
            GDPRSettingsManager GDPRSettingsManager,
            SecurityCheckManager securityCheckManager,
            IGDPRUserManager userManager,
            I18nResolver i18n) {
        this.permissionMonitoringService = permissionMonitoringService;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.securityCheckManager = securityCheckManager;
        this.userManager = userManager;
        this.i18n = i18n;
    }

    /**
     * Builds the base name used both as the temp-file prefix and, with ".csv" appended, as the
     * download name. The pattern day.month.year-hour.minute.second contains only dots and a dash
     * as separators, and it is formatted in the server's default time zone.
     */
    private static String generateExportFileName() {
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
        Date today = Calendar.getInstance().getTime();
        String reportDate = df.format(today);
        return "export-"+ reportDate;
    }

    @POST
    @Path("/historical")
    public Response filterHistoricalEvents(@FormParam("page") Integer page,
                                   @FormParam("eventType") String eventType,
                                   @FormParam("userName") String userName,
                                   @FormParam("groupName") String groupName,
                                   @FormParam("spaceKey") String spaceKey,
                                   @FormParam("fromDate") Long fromDate,
                                   @FormParam("toDate") Long toDate,
                                   @FormParam("orderBy") String orderBy
    ) {
        try {
            // For a caller who fails the admin-or-allowed-group test, this throws a GDPRException
            // carrying the localized forbidden text. The catch at the end turns it into the
            // handler's response, so no filtering runs.
            userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

            // The service returns a map whose "results", "statusCode" and "message" entries are
            // read below. The cast of "results" is unchecked, so the service must put a List of
            // EventModel there.
            Map<String, Object> eventResultMap = permissionMonitoringService.filterHistoricalEventsV2("html", eventType, userName, groupName, spaceKey, fromDate, toDate, orderBy);

            List<EventModel> eventResultList = (List<EventModel>) eventResultMap.get("results");

            // Sorting comes before slicing, so each page is a window into the whole ordered list
            // rather than a sorted copy of an arbitrary window.
            permissionMonitoringService.sortEvents(eventResultList, orderBy);

            // Pages are numbered from 1. A missing page becomes 0, which the start clamp below
            // treats like page 1, but the response then reports page 0.
            if (page == null) {
                page = 0;
            }
            int offset = GDPRSettingsManager.getRowsPerPage();
            // Worked example: with 20 rows per page, page 3 and 45 events, start is 40 and end is
            // 60, clamped to 45. Events 40 to 44 are returned, and totalPages is ceil(45/20)=3.
            int start = (page - 1) * offset;
            if (start < 0) {
                start = 0;
            }
            int end = start + offset;
            if (end > eventResultList.size()) {
                end = eventResultList.size();
            }
            // The division is done in double so the ceiling counts a partial last page: 40 events
            // at 20 per page give 2 pages, 41 give 3, and an empty list gives 0.
            int totalPages = (int) (Math.ceil(((double) eventResultList.size() / offset)));

            // For a page past the end, start can exceed the clamped end (page 5 of 45 events at 20
            // per page gives start 80, end 45). Lowering start to end yields an empty sublist
            // instead of an IndexOutOfBoundsException.
            start = Math.min(start, end);
            // subList is a view on the sorted list; it is serialized straight away, so the backing
            // list is not changed in the meantime.
            eventResultList = eventResultList.subList(start, end);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("items", eventResultList);
            // statusCode and message are copied from the service map unchanged, so the client can
            // show service-side notices next to the page.
            resultMap.put("statusCode", eventResultMap.get("statusCode"));
            resultMap.put("message", eventResultMap.get("message"));
            resultMap.put("totalPages", totalPages);
            resultMap.put("page", page);
            return Response.ok().entity(new Gson().toJson(resultMap)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/current")
    public Response filterCurrentEvents(@FormParam("page") Integer page,
                                   @FormParam("userName") String userName,
                                   @FormParam("groupName") String groupName,
                                   @FormParam("spaceKey") String spaceKey
    ) {
        try {
            // Same access gate as the historical endpoint.
            userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

            // The current-state query returns the list directly, without the status and message
            // wrapper, and it is not re-sorted here, so the order is whatever the service
            // produced.
            List<EventModel> eventResultList = permissionMonitoringService.filterCurrentEvents(userName, groupName, spaceKey, "html");

            // Uses the same 1-based paging and clamping as filterHistoricalEvents.
            if (page == null) {
                page = 0;
            }
            int offset = GDPRSettingsManager.getRowsPerPage();
            int start = (page - 1) * offset;
            if (start < 0) {
                start = 0;
            }
            int end = start + offset;
            if (end > eventResultList.size()) {
                end = eventResultList.size();
            }
            int totalPages = (int) (Math.ceil(((double) eventResultList.size() / offset)));
            start = Math.min(start, end);
            eventResultList = eventResultList.subList(start, end);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("items", eventResultList);
            resultMap.put("totalPages", totalPages);
            resultMap.put("page", page);

            return Response.ok().entity(new Gson().toJson(resultMap)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/txt/historical")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getFileHistorical(@QueryParam("eventType") String eventType,
                                      @QueryParam("userName") String userName,
                                      @QueryParam("groupName") String groupName,
                                      @QueryParam("spaceKey") String spaceKey,
                                      @QueryParam("fromDate") Long fromDate,
                                      @QueryParam("toDate") Long toDate,
                                      @QueryParam("orderBy") String orderBy
    ) {
        // The exports use SecurityCheckManager instead of the user-manager exception path, so a
        // refused caller gets a plain-text 403 "Access denied" rather than the GDPR handler's
        // response.
        if (!securityCheckManager.isUserHasPermissions()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Access denied").build();
        }

        Map<String, Object> eventResultMap = permissionMonitoringService.filterHistoricalEventsV2("csv", eventType, userName, groupName, spaceKey, fromDate, toDate, orderBy);

        List<EventModel> eventResultList = (List<EventModel>) eventResultMap.get("results");

        // The limit is checked before sorting, so oversized results are rejected without being
        // sorted.
        if (eventResultList.size() > maxExportItems) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        permissionMonitoringService.sortEvents(eventResultList, orderBy);

        String fileName = generateExportFileName();
        try {
            // The same timestamp base serves as the temp-file prefix; the suffix given here
            // affects only the file on disk, not the name the browser sees.
            File file = File.createTempFile(fileName, "csv");

            // The EXCEL format writes the header row first, and each record below supplies five
            // values in the same column order.
            CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Date", "Author", "User or Group", "Event type", "Details");
            FileWriter fileWriter = new FileWriter(file);
            CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);
            for (EventModel eventModel : eventResultList) {
                csvFilePrinter.printRecord(eventModel.getDate(), eventModel.getAuthor(), eventModel.getUserName(), eventModel.getSummary(), eventModel.getDetails());
            }
            // The FileWriter is flushed and closed before the file is read back, so every record
            // is on disk when readAllBytes runs.
            fileWriter.flush();
            fileWriter.close();
            csvFilePrinter.close();
            // The whole file is held in memory and the temp file is removed before the response is
            // built, so the response body does not depend on the file; the result of delete is not
            // checked.
            byte[] content = Files.readAllBytes(file.toPath());
            file.delete();

            Response.ResponseBuilder response = Response.ok(content);
            // The download is named with the timestamp base plus ".csv".
            response.header("Content-Disposition", "attachment; filename=\"" + fileName + ".csv" + "\"");
            return response.build();
        } catch (IOException e) {
            // Any I/O failure while creating, writing or reading the temp file ends here. The
            // exception message is returned JSON-encoded as a quoted string with status 500.
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new Gson().toJson(e.getMessage())).build();
        }
    }

    @GET
    @Path("/txt/current")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getFileCurrent(@QueryParam("userName") String userName,
                                   @QueryParam("groupName") String groupName,
                                   @QueryParam("spaceKey") String spaceKey
    ) {
        if (!securityCheckManager.isUserHasPermissions()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Access denied").build();
        }

        // Fetched in "csv" mode; unlike the historical export, no sort is applied.
        List<EventModel> eventResultList = permissionMonitoringService.filterCurrentEvents(userName, groupName, spaceKey, "csv");

        if (eventResultList.size() > maxExportItems) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        String fileName = generateExportFileName();
        try {
            File file = File.createTempFile(fileName, "csv");

            // The four columns are filled from EventModel by position: details under Space, author
            // under User, userName under Permission Type and summary under Permissions.
            CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Space", "User", "Permission Type", "Permissions");
            FileWriter fileWriter = new FileWriter(file);
            CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);
            for (EventModel eventModel : eventResultList) {
                csvFilePrinter.printRecord(eventModel.getDetails(), eventModel.getAuthor(), eventModel.getUserName(), eventModel.getSummary() );
            }
            fileWriter.flush();
            fileWriter.close();
            csvFilePrinter.close();
            byte[] content = Files.readAllBytes(file.toPath());
            file.delete();

            Response.ResponseBuilder response = Response.ok(content);
            response.header("Content-Disposition", "attachment; filename=\"" + fileName + ".csv" + "\"");
            return response.build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new Gson().toJson(e.getMessage())).build();
        }
    }

}
