/*
 * JAX-RS resource for a template's conditions, addressed by the template id in the path. It offers
 * paged and filtered listing, fetch by id, create, update and delete through ConditionDCService.
 * Each handler brackets the service call with GDPRLogHelper debug start and stop lines. It returns
 * JSON on success and routes a GDPRException to GDPRExceptionHandler.
 */
package de.telnevia.gdpr.newDC.rest.template;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.condition.ConditionDCService;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;

@Path("/templates/{templateId}/conditions")
@Produces({APPLICATION_JSON})
public class ConditionDCRest {

    private static final Logger log = LoggerFactory.getLogger(ConditionDCRest.class);

    private final ConditionDCService conditionService;

    public ConditionDCRest(ConditionDCService conditionDCService) {
        this.conditionService = conditionDCService;
    }

    // All query parameters are boxed types, so any that are absent arrive as null. The "status"
    // parameter maps to isEnable. How nulls, page and limit are interpreted is left to
    // getFilteredTemplateConditions.
    @GET
    @Path("/")
    public Response getTemplateActions(@PathParam("templateId") Integer templateId,
                                        @QueryParam("page") Integer page,
                                        @QueryParam("limit") Integer limit,
                                        @QueryParam("name") String name,
                                        @QueryParam("status") Boolean isEnable,
                                        @QueryParam("type") String type) {

        // The label comes from the enclosing method through the anonymous class, so the log shows
        // "getTemplateActions".
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            GDPRSearchResultModel<ConditionDCModel> result = conditionService.
                    getFilteredTemplateConditions(templateId, page, limit, name, isEnable, type);
            log.debug(logHelper.stop());
            // The result is a GDPRSearchResultModel, so the JSON carries the search result wrapper
            // rather than a bare list.
            return Response.ok(GDPRJsonUtils.toJson(result)).build();
        } catch (GDPRException e) {
            // Stop is logged before mapping the exception so each start has a matching stop.
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/{conditionId}")
    public Response getTemplateActionById(@PathParam("templateId") Integer templateId,
                                          @PathParam("conditionId") String conditionId) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The condition id is a string and is looked up within the given template.
            ConditionDCModel condition = conditionService.getTemplateConditionById(templateId, conditionId);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(condition)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/")
    public Response createTemplateAction(@PathParam("templateId") Integer templateId,
                                         @RequestBody ConditionDCModel requestModel) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());

        try {
            // The service returns the template's condition list after adding, which is sent back
            // whole.
            List<ConditionDCModel> conditions = conditionService.addTemplateCondition(templateId, requestModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(conditions)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/{conditionId}")
    public Response updateTemplateActionById(@PathParam("templateId") Integer templateId,
                                             @PathParam("conditionId") String conditionId,
                                             @RequestBody ConditionDCModel requestModel) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The path id replaces any id sent in the body, so the URL decides which condition is
            // changed.
            requestModel.setId(conditionId);
            List<ConditionDCModel> conditions = conditionService.updateTemplateConditionById(templateId, requestModel);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(conditions)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @DELETE
    @Path("/{conditionId}")
    public Response deleteTemplateActionById(@PathParam("templateId") Integer templateId,
                                             @PathParam("conditionId") String conditionId) {

        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            conditionService.deleteConditionById(templateId, conditionId);
            log.debug(logHelper.stop());
            // Deletion answers 200 with no body.
            return Response.ok().build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }

    }
}
