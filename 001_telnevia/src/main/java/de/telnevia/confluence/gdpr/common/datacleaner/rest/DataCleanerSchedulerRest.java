package de.telnevia.confluence.gdpr.common.datacleaner.rest;

import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerScheduleModel;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerSchedulerManager;
import de.telnevia.gdpr.shared.util.Maps;

import java.util.List;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rest API for Data Cleaner scheduler.
 */
@Path("/data-cleaner-template/scheduler")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class DataCleanerSchedulerRest {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerSchedulerRest.class);

    private final DataCleanerSchedulerManager dataCleanerSchedulerManager;
    private final Gson gson = new Gson();


    @Autowired
    public DataCleanerSchedulerRest(DataCleanerSchedulerManager dataCleanerSchedulerManager) {
        this.dataCleanerSchedulerManager = dataCleanerSchedulerManager;
    }

    /**
     * Create new cron for the scan.
     *
     * @param model - cron model
     *
     * @return created cron as JSON
     */
    @POST
    @Path("/")
    public Response createCron(DataCleanerScheduleModel model) {
        DataCleanerScheduleModel cron = dataCleanerSchedulerManager.createCron(model);
        return Response.ok(gson.toJson(cron)).build();
    }

    /**
     * Update cron parameters.
     *
     * @param cronId - cron id
     * @param model - cron model
     * @return updated cron as JSON, or {@code NOT_FOUND} if the update fails
     */
    @PUT
    @Path("/{cronId}")
    public Response updateCron(@PathParam("cronId") Integer cronId, DataCleanerScheduleModel model) {
        try {
            DataCleanerScheduleModel cron = dataCleanerSchedulerManager.updateCron(cronId, model);
            return Response.ok(gson.toJson(cron)).build();
        } catch (Exception e) {
            log.warn("Failed to update cron with id={}", cronId, e);
            return Response.status(Response.Status.NOT_FOUND).entity("Cron with id=" + cronId + " not found, please check parameters").build();
        }
    }

    /**
     * Return all crons for given template Id.
     *
     * @param templateId - template Id
     * @return list of crons as JSON
     */
    @GET
    @Path("/cronsForTemplate/{templateId}")
    public Response getCronsForTemplate(@PathParam("templateId") Integer templateId) {
        List<DataCleanerScheduleModel> crons = dataCleanerSchedulerManager.getCronsForTemplate(templateId);
        return Response.ok(gson.toJson(crons)).build();
    }

    /**
     * Return cron by its id.
     *
     * @param cronId - cron id
     * @return cron as JSON, or {@code NOT_FOUND} if there is none
     */
    @GET
    @Path("/{cronId}")
    public Response getCron(@PathParam("cronId") Integer cronId) {
        DataCleanerScheduleModel cron = dataCleanerSchedulerManager.getCron(cronId);
        if (cron != null) {
            return Response.ok(gson.toJson(cron)).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).entity("Cron with id=" + cronId + " not found, please check parameters").build();
        }
    }

    /**
     * Check given cron expression and return its human readable form.
     */
    @GET
    @Path("/cron")
    public Response isCronValid(@QueryParam("cron") String cron) {
        boolean isValid = dataCleanerSchedulerManager.isCronValid(cron);
        return Response.ok(gson.toJson(Maps.getMapData("isValid", isValid, "humanReadable", dataCleanerSchedulerManager.getHumanReadableFormat(cron)))).build();
    }
}
