/*
 * Serves picker endpoints that turn Confluence users, groups and spaces into lists of IdTextModel
 * id/text pairs, serialized with Gson for a selector. Users and groups are read page by page from
 * a Pager into memory, then filtered by a case-insensitive substring and capped. Spaces come from
 * SpaceManager.getAllSpaces. Only the spaces endpoint consults SecurityCheckManager before
 * answering.
 */
package de.telnevia.confluence.ctipe.conf10.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.google.gson.Gson;

import de.telnevia.confluence.ctipe.shared.component.SecurityCheckManager;
import de.telnevia.confluence.ctipe.shared.model.IdTextModel;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/picker")
@Produces(MediaType.APPLICATION_JSON)
public class PickerRest {
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport private final SpaceManager spaceManager;
    @ComponentImport private final PageManager pageManager;
    @ComponentImport private final GroupManager groupManager;
    private final SecurityCheckManager securityCheckManager;

    @Autowired
    public PickerRest(final UserAccessor userAccessor, final SpaceManager spaceManager, final PageManager pageManager, final GroupManager groupManager, final SecurityCheckManager securityCheckManager) {
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.groupManager = groupManager;
        this.securityCheckManager = securityCheckManager;
    }

    @GET
    @Path("/users")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getUsers(@QueryParam("q") String query) {
        Pager<User> pager = userAccessor.getUsers();
        List<User> users = new ArrayList<>();
        // The loop adds each page except the last and stops once on the last page, so the check
        // after it adds that final page. With three pages the loop adds pages 1 and 2 and the if
        // adds page 3. With a single page the loop never runs and the if adds page 1.
        while (!pager.onLastPage()) {
            users.addAll(pager.getCurrentPage());
            pager.nextPage();
        }
        if (pager.onLastPage()) {
            users.addAll(pager.getCurrentPage());
        }
        // The filter runs before limit, so the result is the first 20 matches in pager order, not
        // 20 users filtered afterwards.
        List<IdTextModel> idTextModels = users.stream().filter(user -> {
            if (StringUtils.isBlank(query)) {
                return true;
            } else {
                return (StringUtils.containsIgnoreCase(user.getName(), query) || StringUtils.containsIgnoreCase(user.getFullName(), query));
            }
        }).limit(20).map(user -> new IdTextModel(user.getName(), user.getFullName())).collect(Collectors.toList());
        Gson gson = new Gson();
        return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
    }

    @GET
    @Path("/groups")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getGroups(@QueryParam("query") String query, @QueryParam("maxResults") int maxResults) {
        try {
            Pager<Group> pager = groupManager.getGroups();
            List<Group> groups = new ArrayList<>();
            while (!pager.onLastPage()) {
                // Each page is filtered before being added, so only matching groups are collected;
                // the same page loop as in getUsers applies.
                groups.addAll(filterGroupsByPartOfName(pager.getCurrentPage(), query));
                pager.nextPage();
            }
            if (pager.onLastPage()) {
                groups.addAll(filterGroupsByPartOfName(pager.getCurrentPage(), query));
            }
            // A group has only a name, so the name serves as both id and display text.
            List<IdTextModel> idTextModels = groups.stream()
                    .map(group -> new IdTextModel(group.getName(), group.getName()))
                    .limit(maxResults)
                    .collect(Collectors.toList());
            Gson gson = new Gson();
            return Response.ok(new Gson().toJson(gson.toJsonTree(idTextModels))).build();
        } catch (EntityException e) {
            e.printStackTrace();
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
    }

    /**
     * Returns the given list itself when the query is blank; otherwise it returns a new list of
     * the groups whose name contains the query, ignoring case.
     */
    private List<Group> filterGroupsByPartOfName(List<Group> groups, String query) {
        if (StringUtils.isBlank(query)) {
            return groups;
        }
        return groups.stream().filter(group -> {
            return StringUtils.containsIgnoreCase(group.getName(), query);
        }).collect(Collectors.toList());
    }

    @GET
    @Path("/spaces")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getSpaces(@QueryParam("q") String query) {
        // If SecurityCheckManager rejects the current user, the response is 403 with the plain
        // text "Access denied".
        if (!securityCheckManager.isUserHasPermissions()) {
            return Response.status(403).entity("Access denied").build();
        }
        List<Space> spaces = spaceManager.getAllSpaces();
        List<IdTextModel> idTextModels = spaces.stream().filter(space -> {
            if (StringUtils.isBlank(query)) {
                return true;
            } else {
                // Matches the space name or key, ignoring case. Results use the key as id and the
                // name as text, capped at the first 20 matches.
                return (StringUtils.containsIgnoreCase(space.getName(), query) || StringUtils.containsIgnoreCase(space.getKey(), query));
            }
        }).limit(20).map(space -> new IdTextModel(space.getKey(), space.getName())).collect(Collectors.toList());
        Gson gson = new Gson();
        return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
    }


}
