/*
 * Serves GET /license, which answers with a JSON object holding one boolean field, license, taken
 * from LicenseManager.isLicenseValid() at request time.
 */
package de.telnevia.confluence.fus.rest;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import de.telnevia.confluence.fus.component.LicenseManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/license")
@Produces(MediaType.APPLICATION_JSON)
public class LicenseRest {
    private static final Logger log = LoggerFactory.getLogger(LicenseRest.class);

    private final LicenseManager licenseManager;

    public LicenseRest(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }


    @GET
    @Path("/")
    public Response getLicense() {
        // Gson turns the map into text such as {"license":true}, and that string becomes the
        // response entity under the JSON media type declared on the class.
        return Response.ok(new Gson()
                .toJson(ImmutableMap.of(
                        "license", licenseManager.isLicenseValid())))
                .build();
    }
}
