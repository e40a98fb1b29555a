/*
 * Single GET endpoint under /tasks22 that serves the CSV export of DC data from TestStreamService
 * as a file download. It has no logging or exception mapping.
 */
package de.telnevia.gdpr.newDC.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;
import de.telnevia.gdpr.shared.newDC.service.TestStreamService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tasks22")
@Produces({APPLICATION_JSON})
public class TestRest {

    private static final Logger log = LoggerFactory.getLogger(TestRest.class);

    private final TestStreamService testStreamService;

    public TestRest(TestStreamService testStreamService) {
        this.testStreamService = testStreamService;
    }

    @GET
    @Path("/")
    public Response executionTask() {

        // Octet-stream media type plus the content-disposition attachment header makes clients
        // save the export under the name myfile.csv.
        return Response.ok(testStreamService.export(GDPRExportType.DC, GDPRExportExtension.CSV),
                    MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition", "attachment; filename = myfile.csv")
                    .build();
    }
}
