/*
 * Exposes REST endpoints for saving an edited table back into a page macro, and for telling the
 * client whether the license is valid and whether the current user may edit a page. Every endpoint
 * first asks TelneviaLicenseService whether the license is valid. Saving is handed to
 * NewTableService. The edit check takes the user from AuthenticatedUserThreadLocal, loads the page
 * through PageManager and tests EDIT permission with PermissionManager. The services are injected
 * once through the constructor, and no state is kept between requests.
 */
package de.telnevia.confluence.ctipe.conf10.rest;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.ctipe.shared.component.TelneviaLicenseService;
import de.telnevia.confluence.ctipe.shared.component.NewTableService;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/new-ite")
public class NewTableRest {

    private static final Logger log = LoggerFactory.getLogger(NewTableRest.class);

    private final NewTableService newTableService;
    private final TelneviaLicenseService telneviaLicenseService;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final PermissionManager permissionManager;

    @Autowired
    public NewTableRest(final NewTableService newTableService, final TelneviaLicenseService telneviaLicenseService, final PageManager pageManager, final PermissionManager permissionManager) {
        this.newTableService = newTableService;
        this.telneviaLicenseService = telneviaLicenseService;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Takes form-encoded pageId, macroId and table, and returns the macro id from saveNewTable as
     * the plain response body. With an invalid license it answers 403 and saves nothing. An
     * XhtmlException becomes a 500 carrying its message, while other exceptions are not caught
     * here.
     */
    @POST
    @Path("/save")
    @Consumes({"application/x-www-form-urlencoded"})
    public Response saveTable(@FormParam("pageId") Long pageId, @FormParam("macroId") String macroId, @FormParam("table") String table) {
        try {
            if (telneviaLicenseService.isLicenseValid()) {
                String newMacroId = newTableService.saveNewTable(pageId, macroId, table);
                return Response.ok().entity(newMacroId).build();
            } else {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } catch (XhtmlException e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Answers whether the current user can edit page {id} as JSON {"hasEditPermission": bool}. The
     * checks run in order: license, then user (403 if anonymous), then page lookup (404 if
     * missing), then permission. An invalid license still gives 200, with false rather than an
     * error status.
     */
    @GET
    @Path("/edit-permissions/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkLicense(@PathParam("id") Long pageId) throws Exception {
        if (telneviaLicenseService.isLicenseValid()) {
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            if (confluenceUser == null) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            Page page = pageManager.getPage(pageId);
            if (page == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // The result is kept in a final local so the anonymous map initializer below can
            // capture it.
            final boolean editPermissions = permissionManager.hasPermissionNoExemptions(confluenceUser, Permission.EDIT, page);
            // The double-brace HashMap is an anonymous subclass holding one entry, which
            // serializes as a single-key JSON object.
            return Response.ok(new HashMap<String, Boolean>() {{
                put("hasEditPermission", editPermissions);
            }}).build();
        } else {
            return Response.ok(new HashMap<String, Boolean>() {{
                put("hasEditPermission", false);
            }}).build();
        }
    }

    /**
     * Returns {"licenseValid": bool}, with the check evaluated again on each request.
     */
    @Path("/license")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkLicense() throws Exception {
        return Response.ok(new HashMap<String, Boolean>() {{
            put("licenseValid", telneviaLicenseService.isLicenseValid());
        }}).build();
    }
}
