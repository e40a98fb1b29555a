/*
 * Exposes template operations over JAX-RS under /templates. Each endpoint hands its inputs to the
 * injected TemplateDCService and serialises the result to JSON with the date-formatting Gson.
 * Every method has the same shape: it names a GDPRLogHelper after itself, logs a start entry,
 * makes one service call, logs a stop entry and returns 200 with the body. GDPRException is the
 * only exception caught; it still gets its stop entry and is turned into a Response by
 * GDPRExceptionHandler. No state is held besides the service reference, so requests share nothing
 * in this class.
 */
package de.telnevia.gdpr.newDC.rest.template;

import static de.telnevia.gdpr.shared.general.util.GDPRJsonUtils.getGsonWithDateFormat;

import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.model.GDPRPublishModel;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.TemplateDCService;

import java.util.List;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * REST services for handling {@link TemplateDCModel}.
 */
@Path("/templates")
@Produces(MediaType.APPLICATION_JSON)
public class TemplateDCRest {
    private static final Logger log = LoggerFactory.getLogger(TemplateDCRest.class);
    /**
     * Set once by the constructor and only read afterwards, by every endpoint.
     */
    private final TemplateDCService templateService;

    /**
     * Spring's DI constructor.
     *
     * @param templateService the DC Template Service
     */
    @Autowired
    public TemplateDCRest(final TemplateDCService templateService) {
        this.templateService = templateService;
    }

    /**
     * Create a simple template and return it back.
     */
    @Path("/")
    @POST
    public Response createTemplate() {
        // The empty anonymous subclass exists so that getEnclosingMethod() can report the name of
        // the method it sits in, here createTemplate. That name labels the start and stop log
        // entries without a hard-coded string.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // No request data reaches the service here, since the method takes no parameters; the
            // service alone decides the new template's content.
            TemplateDCModel template = this.templateService.createSimpleTemplate();
            log.debug(logHelper.stop());
            // The shared date-format Gson renders the model, so dates look the same in every
            // endpoint's response.
            return Response.ok(getGsonWithDateFormat().toJson(template)).build();
        } catch (GDPRException e) {
            // Logged before handing off, so a failed call still closes the start entry written
            // above.
            log.debug(logHelper.stop());
            // The handler's Response becomes the reply, carrying whatever status and body it
            // chooses; the exception is not rethrown.
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * get all templates in pagination mode
     * 
     * @return <p>search result model of {@link TemplateDCModel}</p>
     */
    @Path("/")
    @GET
    public Response getTemplates(@QueryParam("templateType") String templateType, @QueryParam("page") Integer page,
            @QueryParam("limit") Integer limit, @QueryParam("name") String name,
            @QueryParam("status") Boolean isEnable, @QueryParam("type") String type) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Query parameters absent from the URL arrive as null, so GET /templates?page=1 passes
            // limit, name, isEnable, type and templateType as null. The service takes templateType
            // last, unlike the URL's order, and the status parameter is bound to isEnable.
            GDPRSearchResultModel<TemplateDCModel> templates = templateService.getTemplates(page, limit, name, isEnable,
                    type, templateType);
            log.debug(logHelper.stop());
            // The whole search result model is serialised, not only its list of templates.
            return Response.ok(getGsonWithDateFormat().toJson(templates)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * Get template by id.
     */
    @Path("/{id}")
    @GET
    public Response getTemplateById(@PathParam("id") Integer id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Whatever the service returns is serialised as it is; this endpoint adds no check of
            // its own.
            TemplateDCModel template = templateService.getTemplateById(id);
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(template)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * get draft template related to the parent id.
     */
    @Path("/{id}/draft")
    @GET
    public Response getDraftTemplateByParentId(@PathParam("id") Integer id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The path id names the parent template whose draft is wanted, not the draft itself.
            TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentId(id);
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(draftTemplate)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * publish the template.
     */
    @Path("/{id}/publish")
    @POST
    public Response publishTemplate(@PathParam("id") Integer id, @RequestBody GDPRPublishModel publishModel) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Both the path id and the request body go to the service unchanged; nothing in the
            // body is checked here.
            TemplateDCModel template = templateService.publishTemplate(id, publishModel);
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(template)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * update existing template by id
     */
    @Path("/{id}")
    @PUT
    public Response updateTemplate(@PathParam("id") Integer id, @RequestBody TemplateDCModel requestModel) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Writing the path id into the model before the call lets the URL decide which
            // template is updated. For example, PUT /templates/7 with a body holding id 3 updates
            // template 7.
            requestModel.setId(id);
            TemplateDCModel template = templateService.updateTemplate(requestModel);
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(template)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * delete template per id.
     */
    @Path("/{id}")
    @DELETE
    public Response deleteTemplate(@PathParam("id") Integer id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            templateService.deleteTemplate(id);
            log.debug(logHelper.stop());
            // Success gives 200 with an empty body, unlike the other endpoints, which all return
            // JSON.
            return Response.ok().build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * revert the template.
     */
    @Path("/{id}/revert")
    @POST
    public Response revertTemplate(@PathParam("id") Integer id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The template the service returns after reverting is sent back in the same form as
            // the other single-template endpoints.
            TemplateDCModel template = templateService.revertTemplate(id);
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(template)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * restore the template.
     */
    @Path("/{id}/restore")
    @POST
    public Response restoreTemplate(@PathParam("id") Integer id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Same shape as revert, but calls restoreTemplate; the returned model is what the
            // client receives.
            TemplateDCModel template = templateService.restoreTemplate(id);
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(template)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    /**
     * restore all templates.
     */
    @Path("/restoreAll")
    @POST
    public Response restoreAllTemplates() {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // Returns a plain JSON array with no paging wrapper, unlike the search endpoint.
            List<TemplateDCModel> templates = templateService.restoreAllTemplates();
            log.debug(logHelper.stop());
            return Response.ok(getGsonWithDateFormat().toJson(templates)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
