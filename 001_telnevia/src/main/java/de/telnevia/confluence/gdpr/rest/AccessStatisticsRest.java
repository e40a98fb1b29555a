/*
 * Exposes access statistics over REST. A PUT records one browser view of a page for the current
 * user and client address, a POST returns one filtered page of recorded views as JSON, and a GET
 * exports the same filter as a CSV attachment. Each handler first turns the given user name into a
 * user key with the conversion manager, and page size comes from the GDPR settings manager. The
 * export walks pages from the one the first query reports through the last, writes them to a
 * temporary file, reads the file back into memory and deletes it before responding.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.manager.UserNameConvertManager;
import de.telnevia.confluence.gdpr.component.service.AccessStatisticsService;
import de.telnevia.confluence.gdpr.model.AccessStatisticsModel;
import de.telnevia.confluence.gdpr.model.ListPaginationModel;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component bound to the /access-statistics path; responses are JSON unless a method
 * overrides the media type, as the CSV export does.
 */
@Component
@Path("/access-statistics")
@Produces({MediaType.APPLICATION_JSON})
public class AccessStatisticsRest {

    private final AccessStatisticsService accessStatisticsService;

    // Supplies the rows-per-page size used by both the filter and the export queries.
    private final GDPRSettingsManager GDPRSettingsManager;

    // Maps user names from requests to the user keys that the statistics service stores and
    // filters by.
    private final UserNameConvertManager userNameConvertManager;

    @Autowired
    public AccessStatisticsRest(AccessStatisticsService accessStatisticsService, GDPRSettingsManager GDPRSettingsManager,
                                UserNameConvertManager userNameConvertManager) {
        this.accessStatisticsService = accessStatisticsService;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userNameConvertManager = userNameConvertManager;
    }

    // The client address and user come from the request and the calling thread rather than from
    // form data, and the response has no body.
    @PUT
    @Path("/")
    public Response addViewEvent(@Context HttpServletRequest httpServletRequest, @FormParam("pageId") Long pageId) {
        // Prefers the forwarded-for header so that a request passed through a proxy is logged with
        // the client's address.
        String remoteIpAddress = httpServletRequest.getHeader("X-FORWARDED-FOR");
        if (StringUtils.isBlank(remoteIpAddress)) {
            remoteIpAddress = httpServletRequest.getHeader("x-forwarded-for");
        }
        // When neither header spelling has a non-blank value, falls back to the socket peer
        // address.
        if (StringUtils.isBlank(remoteIpAddress)) {
            remoteIpAddress = httpServletRequest.getRemoteAddr();
        }

        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        // Requests with no logged-in user are recorded under the literal name [anonymous], which
        // still goes through the key conversion below.
        String userName = (applicationUser == null) ? "[anonymous]" : applicationUser.getName();

        String userKey = userNameConvertManager.convertUserNameToUserKey(userName);
        // The type is fixed to browser for views that arrive through this endpoint.
        accessStatisticsService.addAccessStatisticsEntity(userKey, remoteIpAddress, pageId, "browser");

        return Response.ok().build();
    }

    @POST
    @Path("/")
    public Response filterEvents(@FormParam("page") Integer page,
                                 @FormParam("userName") String userName,
                                 @FormParam("pageId") String pageId,
                                 @FormParam("spaceKey") String spaceKey,
                                 @FormParam("fromDate") Long fromDate,
                                 @FormParam("toDate") Long toDate,
                                 @FormParam("orderBy") String orderBy) {
        // The service filters users by key, so the name is converted first; what a null or unknown
        // name yields depends on the conversion manager.
        final String userKey = userNameConvertManager.convertUserNameToUserKey(userName);
        ListPaginationModel listPaginationModel = accessStatisticsService.filter(userKey, spaceKey,
                pageId, fromDate, toDate, orderBy, page, GDPRSettingsManager.getRowsPerPage());

        // Only the items, the total page count and the current page number are returned,
        // serialised by Gson into a JSON object under those three keys.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("items", listPaginationModel.getObjList());
        resultMap.put("totalPages", listPaginationModel.getTotalPages());
        resultMap.put("page", listPaginationModel.getCurrentPageNum());

        return Response.ok().entity(new Gson().toJson(resultMap)).build();
    }

    @GET
    @Path("/get-all")
    @Produces({MediaType.TEXT_PLAIN})
    public Response getAll(@QueryParam("page") Integer page,
                           @QueryParam("userName") String userName,
                           @QueryParam("pageId") String pageId,
                           @QueryParam("spaceKey") String spaceKey,
                           @QueryParam("fromDate") Long fromDate,
                           @QueryParam("toDate") Long toDate,
                           @QueryParam("orderBy") String orderBy) {
        final String userKey = userNameConvertManager.convertUserNameToUserKey(userName);

        // The first query passes a null page number; the current page and total page count it
        // reports bound the loop below.
        ListPaginationModel listPaginationModel = accessStatisticsService.filter(userKey, spaceKey,
                pageId, fromDate, toDate, orderBy, null, GDPRSettingsManager.getRowsPerPage());
        int currentPage = listPaginationModel.getCurrentPageNum();
        int totalPages = listPaginationModel.getTotalPages();

        final String fileName = "access-statistics";
        try {
            // The temporary file only buffers the CSV; its bytes are read back and the file is
            // deleted before the response is built.
            File file = File.createTempFile(fileName, "csv");

            // The six header names must stay in the same order as the values passed to printRecord
            // below.
            CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Date", "Space", "Page", "User", "IP Address", "Type");
            FileWriter fileWriter = new FileWriter(file);
            CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);
            // strips HTML tags from the exported values
            Pattern p = Pattern.compile("(<([^>]+)>)");
            // Timestamps are written as a two-digit day, a month abbreviation in the JVM default
            // locale, a four-digit year and 24-hour time.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            // Writes the page already fetched, then fetches the next; with current page 1 and 3
            // total pages, pages 1, 2 and 3 are written and the loop stops when the counter
            // reaches 4.
            while (currentPage <= totalPages) {
                List<AccessStatisticsModel> accessStatisticsModelList = listPaginationModel.getObjList();
                for (AccessStatisticsModel accessModel : accessStatisticsModelList) {
                    // Space, page and user lose their HTML tags, so <b>Home</b> is written as
                    // Home; address and type are written as they are.
                    csvFilePrinter.printRecord(
                            formatter.format(accessModel.getTimeStamp()),
                            p.matcher(accessModel.getSpace()).replaceAll(""),
                            p.matcher(accessModel.getPage()).replaceAll(""),
                            p.matcher(accessModel.getUserName()).replaceAll(""),
                            accessModel.getIpAddress(),
                            accessModel.getType()
                    );
                }
                currentPage++;
                listPaginationModel = accessStatisticsService.filter(userKey, spaceKey,
                        pageId, fromDate, toDate, orderBy, currentPage, GDPRSettingsManager.getRowsPerPage());
            }
            // Flushing and closing the writer pushes every record into the file before it is read
            // back.
            fileWriter.flush();
            fileWriter.close();
            csvFilePrinter.close();
            // The whole CSV is held in memory as the response body, which is why the temporary
            // file can be deleted right after reading.
            byte[] content = Files.readAllBytes(file.toPath());
            file.delete();
            Response.ResponseBuilder response = Response.ok(content);
            // Content-Disposition makes the browser save the body as access-statistics.csv instead
            // of displaying it.
            response.header("Content-Disposition",
                    "attachment; filename=\"" + fileName + ".csv\"");
            return response.build();

        } catch (IOException e) {
            // An IOException while writing or reading the file yields a 500 response whose body is
            // the exception message as a JSON string.
            e.printStackTrace();
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }

    }

}
