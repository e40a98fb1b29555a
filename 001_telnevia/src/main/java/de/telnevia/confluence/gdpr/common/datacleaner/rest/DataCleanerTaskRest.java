package de.telnevia.confluence.gdpr.common.datacleaner.rest;

import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerCreateTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerQuickUserTemplateModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTaskExecutionService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTaskService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTemplateService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rest Resource for Data Clean Up Tasks.
 *
 */
@Path("/data-cleaner-template/task")
@Produces({MediaType.APPLICATION_JSON})
@Component
public class DataCleanerTaskRest {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskRest.class);


    private DataCleanerService dataCleanerService;
    private DataCleanerTaskService dataCleanerTaskService;
    private DataCleanerTaskExecutionService dataCleanerTaskExecutionService;
    private DataCleanerTemplateService dataCleanerTemplateService;

    /**
     * Instantiates a new Data Cleaner task rest.
     *
     * @param dataCleanerService              the data cleaner service
     * @param dataCleanerTaskService          the data cleaner task service
     * @param dataCleanerTaskExecutionService the data cleaner task execution service
     * @param dataCleanerTemplateService      the data cleaner template service
     */
    @Autowired
    public DataCleanerTaskRest(DataCleanerService dataCleanerService, DataCleanerTaskService dataCleanerTaskService, DataCleanerTaskExecutionService dataCleanerTaskExecutionService, DataCleanerTemplateService dataCleanerTemplateService) {
        this.dataCleanerService = dataCleanerService;
        this.dataCleanerTaskService = dataCleanerTaskService;
        this.dataCleanerTaskExecutionService = dataCleanerTaskExecutionService;
        this.dataCleanerTemplateService = dataCleanerTemplateService;
    }

    /**
     * Add task to run.
     *
     * @param model the data clean up task model
     * @return the response
     */
    @PUT
    @Path("/")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addTask(DataCleanerCreateTaskModel model) {
        try {
            DataCleanerTemplateModel templateModel = this.dataCleanerTemplateService.getTemplate(model.getTemplateId());
            model.setTemplateType(templateModel.getTemplateType());
            DataCleanerTaskModel dataCleanerTaskModel = dataCleanerTaskService.createTask(model, templateModel);
            // start execution right away if a task is waiting
            if (dataCleanerTaskService.hasTaskForStart()) {
                dataCleanerTaskExecutionService.executeIfExists();
            }
            return Response.ok(new Gson().toJson(dataCleanerTaskModel)).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    /**
     * Gets the current execution status of the tasks.
     */
    @GET
    @Path("/status")
    public Response getStatus() {
        return Response.ok(dataCleanerTaskExecutionService.getCurrentStatus()).build();
    }

    /**
     * Get task.
     *
     * @param id the task id
     * @return the response
     */
    @GET
    @Path("/{id}")
    public Response getTask(@PathParam("id") int id) {
        return Response.ok(new Gson().toJson(dataCleanerTaskService.getTaskById(id).orElse(null))).build();
    }

    /**
     * Gets all tasks.
     *
     * @return the task list
     */
    @GET
    @Path("/tasks")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getTaskList() {
        return Response.ok(dataCleanerTaskService.getCurrentTasks()).build();
    }


    /**
     * Cancel task.
     *
     * @param templateId the task id
     * @return the response
     */
    @DELETE
    @Path("/{id}")
    public Response cancelTask(@PathParam("id") int templateId) {
        try {
            dataCleanerTaskService.cancelTask(templateId);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Cancels all queued tasks.
     *
     * @return the number of canceled tasks
     */
    @GET
    @Path("/flush")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response flushTaskList() {
        Integer flushedSize = dataCleanerTaskService.flushInQueueTasks();
        return Response.ok().entity("Canceled by request '" + flushedSize + "' tasks").build();
    }

    /**
     * Run quick user anonymization.
     *
     * @return the created task.
     */
    @POST
    @Path("/quick-user-anonymize")
    public Response quickUserAnonymize(DataCleanerQuickUserTemplateModel dataCleanerTemplateModel) {
        try {
            DataCleanerTaskModel dataCleanerTaskModel = dataCleanerService.quickUserAnonymize(dataCleanerTemplateModel);
            return Response.ok(new Gson().toJson(dataCleanerTaskModel)).build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
