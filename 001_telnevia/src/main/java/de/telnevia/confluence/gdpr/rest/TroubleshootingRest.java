/*
 * Exposes admin-only JAX-RS endpoints that download troubleshooting data and configuration as JSON
 * attachments and accept a configuration import. Each handler first reads the current Confluence
 * user from the thread local and answers 403 unless that user is a system admin or an admin, and
 * otherwise delegates to TroubleshootingService. The two download handlers serialize the service
 * result with Gson, turn the JSON into bytes through writeThroughTempFile, and set a
 * Content-Disposition header so the browser saves it under a fixed file name.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.service.TroubleshootingService;
import de.telnevia.confluence.gdpr.model.TroubleshootingModel;
import de.telnevia.confluence.gdpr.model.troobleshooting.ExportModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Path("troubleshooting")
public class TroubleshootingRest {

    /**
     * Injected through the constructor and used in this class only for the admin and system-admin
     * checks.
     */
    @ComponentImport
    private UserManager userManager;

    private TroubleshootingService troubleshootingService;

    @Autowired
    public TroubleshootingRest(@Qualifier("userManager") UserManager userManager,
                               TroubleshootingService troubleshootingService) {
        this.userManager = userManager;
        this.troubleshootingService = troubleshootingService;
    }

    @GET
    @Path("/")
    public Response getAllTroubleshootingData() throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The request passes if the user is either a system admin or an admin, and both checks go
        // by the user key rather than the user name.
        if (!userManager.isSystemAdmin(user.getKey()) && !userManager.isAdmin(user.getKey())){
            return Response.status(Response.Status.FORBIDDEN).entity("You don't have permissions to get this data").build();
        }

        TroubleshootingModel data = troubleshootingService.getTroubleshootingData();
        String json = new Gson().toJson(data);
        // The prefix only shapes the temporary file's name; the name the client sees comes from
        // the header below.
        byte[] content = writeThroughTempFile("northwind-troubleshooting", json);

        Response.ResponseBuilder response = Response.ok(content);
        // The attachment disposition makes clients save the body instead of rendering it, and the
        // quotes keep the file name a single token.
        response.header("Content-Disposition", "attachment; filename=\"northwind-troubleshooting.json\"");
        return response.build();
    }

    @GET
    @Path("/export")
    public Response getExportData() throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!userManager.isSystemAdmin(user.getKey()) && !userManager.isAdmin(user.getKey())){
            return Response.status(Response.Status.FORBIDDEN).entity("You don't have permissions to get this data").build();
        }

        // ExportModel is also the type that uploadImportData binds from the request body, so a
        // downloaded configuration has the shape /import accepts.
        ExportModel data = troubleshootingService.getExportData();
        String json = new Gson().toJson(data);
        byte[] content = writeThroughTempFile("northwind-configuration", json);

        Response.ResponseBuilder response = Response.ok(content);
        response.header("Content-Disposition", "attachment; filename=\"northwind-configuration.json\"");
        return response.build();
    }

    @PUT
    @Path("/import")
    @Consumes("application/json")
    public Response uploadImportData(ExportModel exportModel){
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!userManager.isSystemAdmin(user.getKey()) && !userManager.isAdmin(user.getKey())){
            return Response.status(Response.Status.FORBIDDEN).entity("You don't have permissions to get this data").build();
        }
        // Because of @Consumes, the JAX-RS JSON provider has already bound the body to
        // ExportModel; the service applies it, and success is an empty 200.
        troubleshootingService.uploadImportData(exportModel);
        return Response.ok().build();
    }

    /** Writes the JSON to a temporary file and reads it back, deleting the file. */
    private static byte[] writeThroughTempFile(String prefix, String json) throws IOException {
        // createTempFile builds a unique name from the prefix in the default temp directory, so
        // concurrent requests never write to the same file.
        File file = File.createTempFile(prefix, "json");
        try {
            // Try-with-resources flushes and closes the writer before the read. FileWriter encodes
            // with the platform default charset, so the returned bytes carry that encoding.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(json);
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            // Runs on both the success path and the exception path, so the temporary file is
            // removed either way.
            file.delete();
        }
    }
}
