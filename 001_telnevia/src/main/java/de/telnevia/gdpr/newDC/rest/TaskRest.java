/*
 * JAX-RS resource under /tasks for manual tasks. POST creates a task from the template id in the
 * request body, and GET runs a pending manual task if the service finds one. Each handler logs a
 * debug start and stop through GDPRLogHelper around one service call. A GDPRException is turned
 * into a response by GDPRExceptionHandler; other exceptions propagate to the JAX-RS runtime.
 */
package de.telnevia.gdpr.newDC.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;
import de.telnevia.gdpr.shared.newDC.model.task.RequestTaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCType;
import de.telnevia.gdpr.shared.newDC.service.task.TaskDCService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tasks")
@Produces({APPLICATION_JSON})
public class TaskRest {

    private static final Logger log = LoggerFactory.getLogger(TaskRest.class);

    private final TaskDCService taskService;

    public TaskRest(TaskDCService taskService) {
        this.taskService = taskService;
    }

    @POST
    @Path("/")
    public Response addTask(RequestTaskDCModel requestTaskModel) {

        // The anonymous subclass is declared inside this method, so getEnclosingMethod().getName()
        // gives "addTask" as the helper's label.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The type is fixed to MANUAL; the body contributes only the template id.
            TaskDCModel task = taskService.createTask(requestTaskModel.getTemplateId(), TaskDCType.MANUAL);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(task)).build();
        } catch (GDPRException e) {
            // Stop is logged on the failure path too, so every start line has a matching stop.
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/")
    public Response executionTask() {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            taskService.executeIfExists(TaskDCType.MANUAL);
            log.debug(logHelper.stop());
            // The body is the JSON form of the literal "task", not any result of executeIfExists.
            return Response.ok(GDPRJsonUtils.toJson("task")).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
