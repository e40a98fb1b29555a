/*
 * Serves the REST endpoints under /data-cleaner-template that manage clean-up templates and
 * built-in rule selection, check CQL and rule matches, and report whether the configured service
 * user exists. Most handlers pass their path, form or body data straight to
 * DataCleanerTemplateService or DataCleanerExecuteService and send the result back through
 * toJsonOkResponse, which serializes it with Gson and always answers 200. deleteTemplate is the
 * only handler that catches exceptions, turning them into a server error whose body is the
 * exception message. The fields are set once by constructor injection, and no handler keeps state
 * between requests.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.rest;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerBuiltInRuleSelectionModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.component.manager.CqlManager;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerExecuteService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTemplateService;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rest Resource for Data Clean Up Templates.
 */
@Path("/data-cleaner-template")
@Produces({MediaType.APPLICATION_JSON})
@Component
public class DataCleanerTemplateRest {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTemplateRest.class);

    private final DataCleanerExecuteService dataCleanerExecuteService;
    private final DataCleanerTemplateService dataCleanerTemplateService;
    // Source of the name of the user that tasks run as, read only by
    // getDataRulesConfigurationStatus.
    private final GDPRSettingsManager GDPRSettingsManager;
    private final CqlManager cqlManager;
    // Marked for import from the host application; used only to look up the service user by name.
    @ComponentImport
    private final UserAccessor userAccessor;

    /**
     * Instantiates a new Data Cleaner template rest.
     *
     * @param dataCleanerExecuteService    the data cleaner execute service
     * @param dataCleanerTemplateService   the data cleaner template service
     * @param cqlManager the cql manager
     * @param GDPRSettingsManager            the GDPR Settings Manager
     * @param userAccessor                 the user accessor
     */
    @Autowired
    public DataCleanerTemplateRest(DataCleanerExecuteService dataCleanerExecuteService, DataCleanerTemplateService dataCleanerTemplateService, CqlManager cqlManager, GDPRSettingsManager GDPRSettingsManager, UserAccessor userAccessor) {
        this.dataCleanerExecuteService = dataCleanerExecuteService;
        this.dataCleanerTemplateService = dataCleanerTemplateService;
        this.cqlManager = cqlManager;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userAccessor = userAccessor;
    }

    @GET
    @Path("/")
    public Response getAllTemplates() {
        return toJsonOkResponse(dataCleanerTemplateService.getAllTemplates());
    }

    // Gson turns a null result into the text "null", so an unknown id still gets a 200 response.
    @GET
    @Path("/{id}")
    public Response getTemplate(@PathParam ("id") int id) {
        return toJsonOkResponse(dataCleanerTemplateService.getTemplate(id));
    }

    @DELETE
    @Path("/{id}")
    public Response deleteTemplate(@PathParam ("id") int id) {
        // Any failure in the service becomes a 500 response carrying only the exception message.
        try {
            dataCleanerTemplateService.deleteTemplate(id);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/draft")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createDraftTemplate() {
        // The new template's id is sent as plain text, for example "42", instead of JSON, because
        // the media type given here replaces the class-level JSON default.
        return Response.ok(Integer.toString(this.dataCleanerTemplateService.createDraftTemplate().getId()), MediaType.TEXT_PLAIN).build();
    }

    @PUT
    @Path("/")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createTemplate(DataCleanerTemplateModel dataCleanerTemplateModel) {
        return toJsonOkResponse(dataCleanerTemplateService.createTemplate(dataCleanerTemplateModel));
    }

    @POST
    @Path("/{id}")
    public Response updateTemplate(@PathParam ("id") int id, DataCleanerTemplateModel dataCleanerTemplateModel) {
        return toJsonOkResponse(dataCleanerTemplateService.updateTemplate(id, dataCleanerTemplateModel));
    }

    @GET
    @Path("/build-in")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getAllBuiltInRules() {
        return toJsonOkResponse(dataCleanerTemplateService.getAllBuiltInRules());
    }

    @POST
    @Path("/build-in")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setSelectedBuiltInRule(DataCleanerBuiltInRuleSelectionModel dataCleanerBuiltInRuleSelectionModel) {
        return toJsonOkResponse(dataCleanerTemplateService.setSelectedBuiltInRules(dataCleanerBuiltInRuleSelectionModel));
    }

    // Reads form-encoded fields rather than a JSON body; by JAX-RS rules an absent templateId
    // arrives as 0 and an absent ceo as null. It shares its Java name with the method above, but
    // the two are separate overloads on different paths.
    @POST
    @Path("/check-match")
    public Response setSelectedBuiltInRule(@FormParam("templateId") int templateId, @FormParam("ceo") Long ceoId) {
        return toJsonOkResponse(dataCleanerExecuteService.checkRulesAndTicketMatches(templateId, ceoId));
    }

    // Always answers 200; the outcome is in the body's "status" field, so clients must check that
    // field and not the HTTP code.
    @GET
    @Path("/status")
    public Response getDataRulesConfigurationStatus() {
        String serviceUserName = GDPRSettingsManager.getRunTasksFromUser();
        // isBlank treats null, "" and whitespace such as "  " alike, so all three report "Service
        // user is empty" before any lookup is tried.
        if (StringUtils.isBlank(serviceUserName)) {
            return Response.ok(new Gson().toJson(Maps.getMapData("status", "error", "message", "Service user is empty"))).build();
        }
        ConfluenceUser applicationUser = userAccessor.getUserByName(serviceUserName);
        // A name that is set but resolves to no user is reported together with the name, for
        // example "Wrong service user name svc-clean".
        if (applicationUser == null) {
            return Response.ok(new Gson().toJson(Maps.getMapData("status", "error", "message", "Wrong service user name " + serviceUserName))).build();
        }
        return Response.ok(new Gson().toJson(Maps.getMapData("status", "ok", "message", ""))).build();
    }

    @PUT
    @Path("/clone/{templateId}")
    public Response cloneTemplate(@PathParam ("templateId") int templateId) {
        return toJsonOkResponse(dataCleanerTemplateService.cloneTemplate(templateId));
    }


    @POST
    @Path("/check-cql")
    public Response checkCql(@FormParam("cql") String cql) {
        // An empty Optional from the validity check is passed on as a null "success" value.
        return Response.ok(new Gson().toJson(Maps.getMapData("success", cqlManager.isCqlValid(cql).orElse(null)))).build();
    }

    private Response toJsonOkResponse(Object obj) {
        // A new Gson instance is created on every call, and the status is 200 whatever the object
        // holds.
        return Response.ok(new Gson().toJson(obj)).build();
    }

}
