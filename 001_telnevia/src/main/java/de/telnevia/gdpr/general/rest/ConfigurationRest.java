/*
 * Serves the general configuration as JSON on a JAX-RS GET at /general/config. The injected config
 * service builds the configuration, and the shared date-formatting Gson serializes it into a 200
 * response. A GDPRException raised while loading it is turned into an error response by the shared
 * handler instead of propagating.
 */
package de.telnevia.gdpr.general.rest;

import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.service.GDPRGeneralConfigService;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/general/config")
public class ConfigurationRest {
    private final GDPRGeneralConfigService gdprGeneralConfigService;

    @Autowired
    public ConfigurationRest(final GDPRGeneralConfigService gdprGeneralConfigService) {
        this.gdprGeneralConfigService = gdprGeneralConfigService;
    }

    @GET
    public Response getGeneralConfiguration() {
        try {
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(gdprGeneralConfigService.getConfig())).build();
        } catch (final GDPRException e ) {
            return GDPRExceptionHandler.handler(e);
        }
    }
}
