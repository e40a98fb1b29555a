/*
 * Exposes REST endpoints under request-my-data for a user's data request: creating one, reading
 * its status, cancelling it, listing history and queue, running the queued work, and returning its
 * results as paged JSON, as a per-relation summary or as a CSV download. Each endpoint hands the
 * real work to RequestMyDataService and only shapes the HTTP response, mostly as Gson-serialised
 * JSON. Service failures of type GDPRException are turned into responses by GDPRExceptionHandler.
 * The three result endpoints share one access rule: the caller must be the named user, compared
 * ignoring case, or a system admin or admin.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.service.RequestMyDataService;
import de.telnevia.confluence.gdpr.model.RequestDataHistoryModel;
import de.telnevia.confluence.gdpr.model.RequestDataModel;
import de.telnevia.confluence.gdpr.model.RequestDataShowedModel;
import de.telnevia.confluence.gdpr.model.RequestRelationTypeEnum;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Path("request-my-data")
public class RequestMyDataRest {

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final I18nResolver i18n;
    private final RequestMyDataService requestMyDataService;

    /**
     * The user manager is wired by the bean name userManager, so only the bean registered under
     * that name is injected here.
     */
    @Autowired
    public RequestMyDataRest(@Qualifier("userManager") final UserManager userManager,
                             final I18nResolver i18n,
                             final RequestMyDataService requestMyDataService) {
        this.userManager = userManager;
        this.i18n = i18n;
        this.requestMyDataService = requestMyDataService;
    }

    @POST
    @Path("request")
    public Response createRequest(@FormParam("user") final String user) {
        // Any exception from the service, not just GDPRException, is printed and reported as a
        // plain false body with status 200, so callers must read the body, not the status, to
        // learn whether the request was made.
        boolean created = false;
        try {
            requestMyDataService.createRequest(user);
            created = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.ok(String.valueOf(created)).build();
    }

    @GET
    @Path("request")
    public Response getRequestStatus(@QueryParam("user") final String userKey) {
        try {
            RequestDataShowedModel dataModel;
            // A blank or missing user key falls back to the service's current request instead of a
            // user's request.
            if (StringUtils.isNotBlank(userKey)) {
                dataModel = requestMyDataService.convertToShowedModel(requestMyDataService.getUserRequest(userKey));
            } else {
                dataModel = requestMyDataService.convertToShowedModel(requestMyDataService.getCurrentRequest());
            }
            // A null display model gives 204 No Content rather than a JSON null.
            if (dataModel != null) {
                return Response.ok(new Gson().toJson(dataModel), MediaType.APPLICATION_JSON).build();
            } else {
                return Response.noContent().build();
            }
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @DELETE
    @Path("request")
    public Response cancelRequest(@FormParam("id") final Integer requestId) {
        try {
            requestMyDataService.cancelRequest(requestId);
            return Response.ok().build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("history")
    public Response getHistory() {
        try {
            List<RequestDataModel> tmp = requestMyDataService.getHistoryRequests();
            // Each stored request is converted one by one into its display form; an empty list
            // from the service is sent as the JSON [].
            List<RequestDataShowedModel> result = tmp.stream()
                    .map(el -> requestMyDataService.convertToShowedModel(el))
                    .collect(Collectors.toList());
            return Response.ok(new Gson().toJson(result), MediaType.APPLICATION_JSON).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("queue")
    public Response getQueue() {
        try {
            List<RequestDataModel> tmp = requestMyDataService.getQueueRequests();
            List<RequestDataShowedModel> result = tmp.stream()
                    .map(el -> requestMyDataService.convertToShowedModel(el))
                    .collect(Collectors.toList());
            return Response.ok(new Gson().toJson(result), MediaType.APPLICATION_JSON).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("proceed")
    public Response proceedRequest() {
        try {
            // The body is only the message text of the execution result, sent with status 200.
            return Response.ok(requestMyDataService.execute().getMessage()).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("results")
    public Response getRequestResults(@QueryParam("user") final String userName,
                                      @QueryParam("rowsPerPage") final Integer rowsPerPage,
                                      @QueryParam("relationType") final Integer relationType,
                                      @QueryParam("orderBy") final String orderBy,
                                      @QueryParam("page") final Integer page) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Map data = new HashMap<>();
        // Access is refused when the caller is neither the named user nor a system admin nor an
        // admin; the refusal still goes out with status 200, as an error key in the JSON.
        if (!StringUtils.equalsIgnoreCase(user.getName(), userName)
                && !userManager.isSystemAdmin(user.getKey())
                && !userManager.isAdmin(user.getKey())) {
            data.put("error", "You don't have permissions to view this request");
        } else {
            List<RequestDataHistoryModel> results = requestMyDataService.getRequestResults(userName, rowsPerPage, relationType, orderBy, page);
            // Only a null result list turns into the no-results error; an empty list is sent as
            // items together with the page number and the page total.
            if (results != null) {
                data.put("items", results);
                data.put("page", page);
                // The page total is computed from the same user, page size and relation filter,
                // without orderBy or page.
                data.put("totalPages", requestMyDataService.getNumberOfPages(userName, rowsPerPage, relationType));
            } else {
                data.put("error", "There is no results for this request");
            }
        }
        return Response.ok(new Gson().toJson(data), MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("results/general")
    public Response getGeneralRequestResults(@QueryParam("user") final String userName) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Map data = new HashMap<>();
        if (!StringUtils.equalsIgnoreCase(user.getName(), userName)
                && !userManager.isSystemAdmin(user.getKey())
                && !userManager.isAdmin(user.getKey())) {
            data.put("error", "You don't have permissions to view this request");
        } else {
            // Adding at the code's index needs codes that run 0, 1, 2 and so on in the order
            // values() returns them, because an index past the current size throws; with codes 0,
            // 1, 2 the list holds the three counts in that order.
            List<Integer> relations = new LinkedList<>();
            for (RequestRelationTypeEnum type : RequestRelationTypeEnum.values()) {
                relations.add(type.getCode().intValue(), requestMyDataService.getRelationResult(userName, type.getCode()));
            }
            // The counts are gathered before this check but only sent when the user has a finished
            // request; its create date, in epoch milliseconds, is shown through Date.toString in
            // the server's default time zone.
            RequestDataModel model = requestMyDataService.getLastFinishedUserRequest(userName);
            if (model != null) {
                Long createdLong = model.getCreateDate();
                data.put("created", new Date(createdLong).toString());
                data.put("relations", relations);
                // The total comes from the same service call with a null relation code.
                data.put("total", requestMyDataService.getRelationResult(userName, null));
            } else {
                data.put("error", "There is no results for this request");
            }
        }
        return Response.ok(new Gson().toJson(data), MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("export")
    public Response getExportFile(@QueryParam("user") final String userName,
                                  @QueryParam("relationType") final Integer relationType,
                                  @QueryParam("orderBy") final String orderBy) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Unlike the JSON endpoints, a refused caller here gets a real 403 with a plain text
        // message.
        if (!StringUtils.equalsIgnoreCase(user.getName(), userName)
                && !userManager.isSystemAdmin(user.getKey())
                && !userManager.isAdmin(user.getKey())) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("You don't have permissions to view this request")
                    .build();
        }
        // -1 is passed for both page size and page in place of the paging values the JSON endpoint
        // takes from the query; a null result becomes an empty list, so the file still gets its
        // header row.
        List<RequestDataHistoryModel> results = requestMyDataService.getRequestResults(userName, -1, relationType, orderBy, -1);
        if (results == null) {
            results = Collections.emptyList();
        }
        String fileName = generateExportFileName();
        try {
            // The temp file only buffers the CSV: its bytes are read back into memory and the file
            // is removed before the response is built.
            File file = File.createTempFile(fileName, "csv");
            CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader(
                    "Relation Type",
                    "Entity",
                    "Parent entity",
                    "Space");
            byte[] content;
            try (FileWriter fileWriter = new FileWriter(file);
                 CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat)) {
                results.forEach(rec -> {
                    try {
                        // The parent column stays empty without a parent id; the space column
                        // shows the space name from extra with the key in parentheses when extra
                        // has spaceName, and the bare key otherwise.
                        String parentString = StringUtils.isNotBlank(rec.getParentObject()) ? rec.getParentTitle() + " (entityId:" + rec.getParentObject() + ")" : "";
                        String spaceString = rec.getExtra() != null && rec.getExtra().containsKey("spaceName") ? (String) rec.getExtra().get("spaceName") + " (" + rec.getSpaceKey() + ")" : rec.getSpaceKey();
                        // A record whose write throws IOException is dropped silently, and the
                        // loop goes on with the next one.
                        csvFilePrinter.printRecord(
                                getRelationName(rec.getRelationType()),
                                rec.getCurrentTitle() + " (entityId:" + rec.getCurrentObject() + ")",
                                parentString,
                                spaceString
                        );
                    } catch (IOException ignored) {
                    }
                });
                // Flushing and closing before the read puts all buffered CSV text on disk; the
                // try-with-resources closes both again on exit.
                fileWriter.flush();
                fileWriter.close();
                csvFilePrinter.close();
                content = Files.readAllBytes(file.toPath());
            } finally {
                // The temp file is deleted whether or not writing and reading succeeded.
                file.delete();
            }
            Response.ResponseBuilder response = Response.ok(content);
            // The download name is the generated stem plus .csv and is separate from the temp
            // file's own name.
            response.header("Content-Disposition", "attachment; filename=\"" + fileName + ".csv\"");
            return response.build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new Gson().toJson(e.getMessage()))
                    .build();
        }
    }

    private static String generateExportFileName() {
        // The stem ends with the current local time as day.month.year-hour.minute.second, so two
        // exports in the same second get the same name.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
        Date today = Calendar.getInstance().getTime();
        String reportDate = df.format(today);
        return "request-my-data-export-" + reportDate;
    }

    private String getRelationName(Integer relation) {
        // Relation codes map to i18n keys ending in item- plus the code, so code 3 looks up the
        // key ending item-3 and a null code looks up item-null.
        return i18n.getText("soy-request-my-data.relations.item-" + relation);
    }
}
