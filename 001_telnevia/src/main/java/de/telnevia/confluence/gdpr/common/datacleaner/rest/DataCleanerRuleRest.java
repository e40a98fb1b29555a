package de.telnevia.confluence.gdpr.common.datacleaner.rest;

import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerRuleService;
import de.telnevia.gdpr.shared.util.Maps;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST API to work with data Cleaner rules.
 * */
@Component
@Path("/data-cleaner-template/rules")
@Produces(MediaType.APPLICATION_JSON)
public class DataCleanerRuleRest {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerRuleRest.class);

    private DataCleanerRuleService dataCleanerRuleService;

    @Autowired
    public DataCleanerRuleRest(DataCleanerRuleService dataCleanerRuleService) {
        this.dataCleanerRuleService = dataCleanerRuleService;
    }

    /**
     * Returns GSON dump as a response of the passed object.
     *
     * @param obj - object
     * @return json object in a value {@code entity}
     */
    private Response toJsonOkResponse(Object obj) {
        return Response.ok(new Gson().toJson(obj)).build();
    }

    /**
     * Create a new rule from the PUT request body.
     *
     * @param ruleModel - rule model jsob object
     * @return added rule to the database in a response {@code entity}
     */
    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRule(DataCleanerRuleModel ruleModel) {
        return toJsonOkResponse(dataCleanerRuleService.createRule(ruleModel));
    }

    /**
     * Update a rule from the POST request body.
     *
     * @param ruleId - rule id
     * @param ruleModel - rule model jsob object
     * @return updated rule to the database in a JSON response {@code entity}
     */
    @POST
    @Path("/{ruleId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRule(@PathParam("ruleId") int ruleId, DataCleanerRuleModel ruleModel) {
        return toJsonOkResponse(dataCleanerRuleService.updateRule(ruleId, ruleModel));
    }

    /**
     * Change the state of the rule.
     *
     * @param id    - rule id
     * @param state - state to set
     * @return simple {@code OK}
     */
    @POST
    @Path("/state")
    public Response changeState(@FormParam("id") int id, @FormParam("state") boolean state) {
        dataCleanerRuleService.changeRuleState(id, state);
        return Response.ok().build();
    }

    /**
     * Get rule model by id
     *
     * @param ruleId rule id
     * @return {@link DataCleanerRuleModel} json in the {@code entity} response property
     * */
    @GET
    @Path("/{ruleId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getRule(@PathParam("ruleId") int ruleId) {
        return toJsonOkResponse(dataCleanerRuleService.getRule(ruleId));
    }

    /**
     * Get all rules for given template id.
     *
     * @param templateId template id
     * @return list of the {@link DataCleanerRuleModel} json elements in the {@code entity} response property
     * */
    @GET
    @Path("/template/{templateId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTemplateRules(@PathParam("templateId") int templateId) {
        return toJsonOkResponse(dataCleanerRuleService.getRules(templateId));
    }

    /**
     * Get all rules.
     *
     * @return list of the {@link DataCleanerRuleModel} json elements in the {@code entity} response property
     * */
    @GET
    @Path("/all")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAllRules() {
        return toJsonOkResponse(dataCleanerRuleService.getAllRules());
    }

    /**
     * Delete rule by its id.
     *
     * @param ruleId - rule id
     * */
    @DELETE
    @Path("/{ruleId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteRule(@PathParam("ruleId") int ruleId) {
        dataCleanerRuleService.deleteRule(ruleId);
        return Response.ok().build();
    }

    /**
     * Check if given regular expression can even compile.
     *
     * @param regex - regex from the UI
     * @return the {@link PatternSyntaxException} message as a json {@code entity} response property
     * */
    @POST
    @Path("/regex")
    public Response changeState(@FormParam("regex") String regex) {
        try {
            Pattern.compile(regex);
        } catch (PatternSyntaxException pse) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new Gson().toJson(Maps.getMapData(
                    "errorMsg", pse.getMessage()))).build();
        }

        return Response.ok().build();
    }


}
