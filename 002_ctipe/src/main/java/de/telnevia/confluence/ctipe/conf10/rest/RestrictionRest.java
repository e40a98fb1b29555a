/*
 * Exposes create, read, update and delete endpoints for restrictions attached either to a page or
 * to a space, handing the work to RestrictionService. Each write picks the page variant when
 * pageId is non-null and positive, and the space variant otherwise. Reads are cached as ready JSON
 * strings in the shared Atlassian cache "inline-table-editing-restrictions", keyed by
 * "spaceKey:pageId". Every write clears the whole cache before calling the service. Any exception
 * becomes a 500 carrying its message.
 */
package de.telnevia.confluence.ctipe.conf10.rest;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import de.telnevia.confluence.ctipe.shared.component.RestrictionService;
import de.telnevia.confluence.ctipe.shared.model.RestrictionModel;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/restrictions")
public class RestrictionRest {

    private final RestrictionService restrictionService;

    /**
     * Values are finished JSON responses, so a cache hit returns without calling the service or
     * Gson.
     */
    private final Cache<String, String> restrictionsCache;

    /**
     * One Gson instance serves all requests; Gson instances can be shared across threads.
     */
    private final Gson gson = new Gson();

    @Autowired
    public RestrictionRest(final RestrictionService restrictionService, @ComponentImport final CacheManager cacheManager) {
        this.restrictionService = restrictionService;
        this.restrictionsCache = cacheManager.getCache("inline-table-editing-restrictions");
    }

    @GET
    @Path("/{spaceKey}/{pageId}")
    public Response getRestrictions(@PathParam("spaceKey") String spaceKey, @PathParam("pageId") Long pageId) {
        try {
            // The response includes space restrictions, so the space is part of the key
            String cacheKey = spaceKey + ":" + pageId;
            if (restrictionsCache.containsKey(cacheKey)) {
                return Response.ok(restrictionsCache.get(cacheKey)).build();
            }

            List<RestrictionModel> data = new ArrayList<>();
            // A null, zero or negative pageId skips page restrictions, so a key like "DOC:0" holds
            // only the space restrictions. When both kinds apply, page restrictions come before
            // space ones in the list.
            if (pageId != null && pageId > 0) {
                data.addAll(restrictionService.getRestrictions(pageId, true));
            }
            data.addAll(restrictionService.getRestrictions(spaceKey, true));

            String responseContent = gson.toJson(data);
            // The combined JSON is stored after it is built, so later reads for the same space and
            // page skip the service until the next write.
            restrictionsCache.put(cacheKey, responseContent);

            return Response.ok(responseContent).build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addRestriction(RestrictionModel model) {
        RestrictionModel restrictionModel;
        final Long pageId = model.getPageId();
        final String spaceKey = model.getSpaceKey();
        final String groups = model.getGroups();
        final String users = model.getUsers();
        try {
            // The whole cache is cleared rather than one key, because a space-level change alters
            // the cached response of every "space:page" entry in that space. Clearing happens
            // before the write, even if the write then fails.
            restrictionsCache.removeAll();
            if (pageId != null && pageId > 0) {
                restrictionModel = restrictionService.addRestriction(pageId, groups, users);
            } else {
                restrictionModel = restrictionService.addRestriction(spaceKey, groups, users);
            }
            return Response.ok(restrictionModel != null ? gson.toJson(restrictionModel) : null).build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/{id}")
    public Response updateRestriction(@PathParam("id") Integer restrictionId, RestrictionModel model) {
        final Long pageId = model.getPageId();
        final String spaceKey = model.getSpaceKey();
        final String groups = model.getGroups();
        final String users = model.getUsers();
        try {
            restrictionsCache.removeAll();
            if (pageId != null && pageId > 0) {
                restrictionService.updateRestriction(pageId, restrictionId, groups, users);
            } else {
                restrictionService.updateRestriction(spaceKey, restrictionId, groups, users);
            }
            return Response.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("/{spaceKey}/{pageId}/{restrictionId}")
    public Response removeRestriction(@PathParam("spaceKey") String spaceKey, @PathParam("pageId") Long pageId, @PathParam("restrictionId") Integer restrictionId) {
        try {
            restrictionsCache.removeAll();

            if (pageId != null && pageId > 0) {
                restrictionService.removeRestriction(pageId, restrictionId);
            } else {
                restrictionService.removeRestriction(spaceKey, restrictionId);
            }
            return Response.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("/page/{pageId}")
    public Response removeAllRestrictionsForPage(@PathParam("pageId") Long pageId) {
        try {
            restrictionsCache.removeAll();
            restrictionService.removeAll(pageId);
            return Response.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("/space/{spaceKey}")
    public Response removeAllRestrictionsForSpace(@PathParam("spaceKey") String spaceKey) {
        try {
            restrictionsCache.removeAll();
            restrictionService.removeAll(spaceKey);
            return Response.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
