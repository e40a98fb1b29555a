package de.telnevia.confluence.gdpr.common.datacleaner.rest;

import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionModel;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerPostFunctionService;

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
 * REST API to work with data Cleaner Post Functions.
 * */
@Path("/data-cleaner-template/post-function")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class DataCleanerPostFunctionRest {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerPostFunctionRest.class);
    private final DataCleanerPostFunctionService dataCleanerPostFunctionService;


    @Autowired
    public DataCleanerPostFunctionRest(DataCleanerPostFunctionService dataCleanerPostFunctionService) {
        this.dataCleanerPostFunctionService = dataCleanerPostFunctionService;
    }


    /**
     * Create a new post function.
     *
     * @param dataCleanerPostFunctionModel - Post function model
     * @return Ok.
     */
    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createPostFunction(DataCleanerPostFunctionModel dataCleanerPostFunctionModel) {
        dataCleanerPostFunctionService.createPostFunction(dataCleanerPostFunctionModel);
        return Response.ok().build();
    }

    /**
     * Update post function.
     *
     * @param dataCleanerPostFunctionModel - Post function model
     * @return Ok
     */
    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updatePostFunction(DataCleanerPostFunctionModel dataCleanerPostFunctionModel) {
        dataCleanerPostFunctionService.updatePostFunction(dataCleanerPostFunctionModel);
        return Response.ok().build();
    }

    /**
     * Get all functions for given template id.
     *
     * @param templateId - template id
     * @return Ok
     */
    @GET
    @Path("/{templateId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAllPostFunctions(@PathParam("templateId") int templateId) {
        return Response.ok(new Gson().toJson(dataCleanerPostFunctionService.getAllPostFunctions(templateId))).build();
    }

    /**
     * Delete Post function with given Id.
     *
     * @param id - post function id
     * @return Ok
     */
    @DELETE
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deletePostFunction(@PathParam("id") int id) {
        dataCleanerPostFunctionService.deletePostFunction(id);
        return Response.ok().build();
    }

    /**
     * Enable/Disable post function.
     *
     * @param id     - post function id
     * @param status - new status
     * @return Ok
     */
    @PUT
    @Path("/{id}/{status}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changeStatus(@PathParam("id") int id, @PathParam("status") boolean status) {
        dataCleanerPostFunctionService.changeStatus(id, status);
        return Response.ok().build();
    }
}
