/*
 * JAX-RS resource for a template's actions, with the owning template id taken from the URL path.
 * It offers list, fetch, create, update and delete. Every handler wraps one ActionDCService call
 * in GDPRLogHelper start and stop debug lines and serializes the result with GDPRJsonUtils. A
 * GDPRException becomes a response through GDPRExceptionHandler.
 */
package de.telnevia.gdpr.newDC.rest.template;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;
import de.telnevia.gdpr.shared.newDC.model.template.ActionDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.action.ActionDCService;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * templateId is an Integer, while action ids are strings. A non-numeric template segment fails
 * JAX-RS parameter conversion before any handler runs.
 */
@Path("/templates/{templateId}/actions")
@Produces({APPLICATION_JSON})
public class ActionDCRest {

    private static final Logger log = LoggerFactory.getLogger(ActionDCRest.class);

    private final ActionDCService actionService;

    public ActionDCRest(ActionDCService actionService) {
        this.actionService = actionService;
    }

    @GET
    @Path("/")
    public Response getTemplateActions(@PathParam("templateId") Integer templateId) {

        // The reflection call names the logger label after this method, "getTemplateActions",
        // through the anonymous class declared inside it.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            List<ActionDCModel> actions = actionService.getTemplateActions(templateId);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(actions)).build();
        } catch (GDPRException e) {
            // Stop is also logged when the service fails, keeping start and stop lines paired.
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/{actionId}")
    public Response getTemplateActionById(@PathParam("templateId") Integer templateId,
                                          @PathParam("actionId") String actionId) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Both ids are needed because the service looks up the action within the given
            // template.
            ActionDCModel action = actionService.getTemplateActionById(templateId, actionId);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(action)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/")
    public Response createTemplateAction(@PathParam("templateId") Integer templateId,
                                    @RequestBody ActionDCModel requestModel) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The response holds the full action list returned by the service after the addition,
            // not just the new action.
            List<ActionDCModel> actions = actionService.addTemplateAction(templateId, requestModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(actions)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/{actionId}")
    public Response updateTemplateActionById(@PathParam("templateId") Integer templateId,
                                             @PathParam("actionId") String actionId,
                                             @RequestBody ActionDCModel requestModel) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The id from the path overwrites any id in the body, so the URL alone decides which
            // action is updated.
            requestModel.setId(actionId);
            List<ActionDCModel> actions = actionService.updateTemplateActionById(templateId, requestModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(actions)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }

    }

    @DELETE
    @Path("/{actionId}")
    public Response deleteTemplateActionById(@PathParam("templateId") Integer templateId,
                                       @PathParam("actionId") String actionId) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            actionService.deleteActionById(templateId, actionId);
            log.debug(logHelper.stop());
            // A successful delete returns 200 with an empty body rather than the remaining
            // actions.
            return Response.ok().build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
