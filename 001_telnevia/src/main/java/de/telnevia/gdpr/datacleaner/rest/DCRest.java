/*
 * Exposes the data-cleaner ignore lists as JSON REST endpoints under /data-cleaner: paged listing,
 * create, update, delete, import and export. Each handler builds a GDPRLogHelper named after
 * itself, logs start, hands the work to DCService, logs stop and turns the result into JSON with
 * GDPRJsonUtils. A GDPRException from the service is caught and passed to GDPRExceptionHandler,
 * which builds the error Response, so that exception type never escapes a handler. The class keeps
 * no state between requests apart from the injected service.
 */
package de.telnevia.gdpr.datacleaner.rest;

import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreImportExportModel;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreModel;
import de.telnevia.gdpr.shared.datacleaner.model.IgnoreListsSearchResultsModel;
import de.telnevia.gdpr.shared.datacleaner.service.DCService;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;

@Path("/data-cleaner")
@Produces(MediaType.APPLICATION_JSON)
public class DCRest {
    private static final Logger log = LoggerFactory.getLogger(DCRest.class);

    /**
     * Injected through the constructor; every endpoint below does its work through this service.
     */
    private final DCService dcService;

    public DCRest(DCService dcService) {
        this.dcService = dcService;
    }

    @GET
    @Path("/ignore/")
    public Response getIgnoreLists(
            @QueryParam("page") Integer page,
            @QueryParam("limit") Integer limit) {
        // The empty anonymous class gives getEnclosingMethod() a way to return this handler's
        // name, so the log lines name the method without a hard-coded string.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // page and limit are boxed Integers and arrive as null when the query parameters are
            // absent. They are passed on unchanged, so any default handling is left to the
            // service.
            IgnoreListsSearchResultsModel resultModel = dcService.getIgnoreLists(page, limit);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(resultModel)).build();
        } catch (GDPRException e) {
            // stop is logged on the error path as well, so each logged start has a matching stop.
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/ignore/")
    public Response createIgnoreList(@RequestBody DCIgnoreModel dcIgnoreModel) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            DCIgnoreModel entity = dcService.createIgnoreList(dcIgnoreModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(entity)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/ignore/{id}")
    public Response updateIgnoreList(@PathParam("id") int id, @RequestBody DCIgnoreModel dcIgnoreModel) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // The id from the path overwrites any id sent in the body, so the URL decides which
            // ignore list is updated.
            dcIgnoreModel.setId(id);
            DCIgnoreModel entity = dcService.updateIgnoreList(dcIgnoreModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(entity)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @DELETE
    @Path("/ignore/{id}")
    public Response deleteIgnoreList(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            dcService.deleteIgnoreList(id);
            log.debug(logHelper.stop());
            // Success is a 200 response with no entity, since deletion has nothing to return.
            return Response.ok().build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/ignore/import")
    public Response importIgnoreLists(@RequestBody DCIgnoreImportExportModel dcIgnoreImportExportModel) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // The import result is not returned; a successful import gives an empty 200 response.
            dcService.importIgnoreLists(dcIgnoreImportExportModel);
            log.debug(logHelper.stop());
            return Response.ok().build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/ignore/export")
    public Response importIgnoreLists() {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            log.debug(logHelper.stop());
            // The export result is serialized straight into the response. A GDPRException raised
            // during the export is still caught below, because the call sits inside the try.
            return Response.ok(GDPRJsonUtils.toJson(dcService.exportIgnoreLists())).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
