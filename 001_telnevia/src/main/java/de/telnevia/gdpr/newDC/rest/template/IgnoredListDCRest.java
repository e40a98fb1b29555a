/*
 * JAX-RS endpoint that creates an ignored list. POST to /templates/ignoredList passes the JSON
 * body model to IgnoredListDCService, between GDPRLogHelper debug start and stop lines. It answers
 * with the created list serialized as JSON. A GDPRException is mapped by GDPRExceptionHandler.
 */
package de.telnevia.gdpr.newDC.rest.template;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;
import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.ignoreList.IgnoredListDCService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/templates/ignoredList")
@Produces({APPLICATION_JSON})
public class IgnoredListDCRest {

    private static final Logger log = LoggerFactory.getLogger(IgnoredListDCRest.class);

    private final IgnoredListDCService ignoredListService;

    public IgnoredListDCRest(IgnoredListDCService ignoredListService) {
        this.ignoredListService = ignoredListService;
    }

    @POST
    @Path("/")
    public Response createIgnoredList(IgnoredListDCModel requestModel) {
        // The anonymous class gives the log label "createIgnoredList" from its enclosing method.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {}.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            IgnoredListDCModel ignoredList = ignoredListService.createIgnoredList(requestModel);
            log.debug(logHelper.stop());
            // The model returned by the service, not the request body, is what gets serialized.
            return Response.ok(GDPRJsonUtils.toJson(ignoredList)).build();
        } catch (GDPRException e) {
            // Stop is logged on failure as well, keeping debug start and stop lines paired.
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
