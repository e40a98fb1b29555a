/*
 * Backs the picker fields of the admin screens. Each GET endpoint looks up users, all groups, the
 * caller's own groups, spaces or pages, filters them by a case-insensitive substring query and
 * returns a JSON array of IdTextModel entries. The user search is limited to Confluence
 * administrators, the two group lists go through the GDPR user manager's admin-or-allowed-group
 * check, and spaces and pages use SecurityCheckManager. Groups, spaces and pages are loaded in
 * full from the Confluence managers and filtered in memory; the user search is delegated to
 * UserPickerManager.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.manager.SecurityCheckManager;
import de.telnevia.confluence.gdpr.component.manager.UserPickerManager;
import de.telnevia.confluence.gdpr.model.json.IdTextModel;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/picker")
@Produces({MediaType.APPLICATION_JSON})
public class PickerRest {

    private static final Logger log = LoggerFactory.getLogger(PickerRest.class);
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final GroupManager groupManager;
    private final SecurityCheckManager securityCheckManager;
    private final UserPickerManager userPickerManager;
    private final IGDPRUserManager userManager;
    @ComponentImport
    private final I18nResolver i18n;

    @Autowired
    public PickerRest(
            UserAccessor userAccessor,
            SpaceManager spaceManager,
            PageManager pageManager,
            GroupManager groupManager,
            SecurityCheckManager securityCheckManager,
            UserPickerManager userPickerManager,
            IGDPRUserManager userManager,
            I18nResolver i18n
    ) {
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.groupManager = groupManager;
        this.securityCheckManager = securityCheckManager;
        this.userPickerManager = userPickerManager;
        this.userManager = userManager;
        this.i18n = i18n;
    }

    @GET
    @Path("/user")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchUsers(@QueryParam("query") String query) {
        // The admin test runs on the user bound to the current request thread. A refusal is logged
        // at debug level and answered with 403 and a JSON object holding an "error" key.
        if (!securityCheckManager.isUserConfluenceAdmin(AuthenticatedUserThreadLocal.get())) {
            String errorMsg = "Only Confluence administrators could use /user search";
            log.debug(errorMsg);
            Map<String, Object> errorMsgObj = Maps.getMapData("error", errorMsg);
            return Response.status(Response.Status.FORBIDDEN).entity(new Gson().toJson(errorMsgObj)).build();
        }

        // Only null is rejected; an empty query string is passed on to UserPickerManager as it is.
        if (query != null) {
            try {
                List<IdTextModel> userModels = userPickerManager.searchUsers(query);
                return Response.ok(new Gson().toJson(userModels)).build();
            } catch (ServiceException e) {
                // The ServiceException is logged, but the 500 response carries no body.
                log.error("Error while searching for user", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }

        String errorMsg = "Query parameter could not be empty";
        log.debug(errorMsg);
        Map<String, Object> errorMsgObj = Maps.getMapData("error", errorMsg);
        return Response.status(Response.Status.BAD_REQUEST).entity(new Gson().toJson(errorMsgObj)).build();
    }

    @GET
    @Path("/groups")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getGroups(@QueryParam("q") String query) {
        try {
            userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

            // Groups come back in pages. The loop adds every page except the last, and the check
            // after it adds the last one; this also covers a single page, where the loop never
            // runs.
            Pager<Group> pager = groupManager.getGroups();
            // Holds groups despite its name.
            List<Group> users = Lists.newArrayList();
            while (!pager.onLastPage()) {
                users.addAll(pager.getCurrentPage());
                pager.nextPage();
            }
            if (pager.onLastPage()) {
                users.addAll(pager.getCurrentPage());
            }
            // A blank q (null, empty or whitespace) keeps every group; otherwise a group stays
            // when its name contains q ignoring case, so "adm" matches
            // "confluence-administrators". The group name serves as both id and text, and the two
            // trailing fields stay empty.
            List<IdTextModel> idTextModels = users
                    .stream()
                    .filter(user -> StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(user.getName(), query))
                    .map(user -> new IdTextModel(user.getName(), user.getName(), "", ""))
                    .collect(Collectors.toList());
            Gson gson = new Gson();
            // Serializing the tree of the list produces the same JSON array as serializing the
            // list directly.
            return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
        } catch (EntityException e) {
            e.printStackTrace();
            // An EntityException from the group pager becomes a 500 whose body is the exception
            // message as a JSON string.
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/gdpr-groups")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getGdprGroups(@QueryParam("q") String query) {
        try {
            userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

            // Only the calling user's own group memberships are offered, not all groups.
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            // If the thread holds no user and the check above lets the call through, getName()
            // throws, and the generic catch below turns that into a 500.
            List<String> groupNamesForUserName = userAccessor.getGroupNamesForUserName(confluenceUser.getName());
            List<IdTextModel> idTextModels = groupNamesForUserName
                    .stream()
                    .filter(groupName -> StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(groupName, query))
                    .map(groupName -> new IdTextModel(groupName, groupName, "", ""))
                    .collect(Collectors.toList());
            Gson gson = new Gson();
            return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
        } catch (GDPRException e) {
            // GDPRException is caught first, so an access refusal keeps the handler's response.
            // Every other exception is printed and answered with 500 and its message.
            return GDPRExceptionHandler.handler(e);
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
    }

    @GET
    @Path("/spaces")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getSpaces(@QueryParam("q") String query) {
        if (!securityCheckManager.isUserHasPermissions()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Access denied").build();
        }

        // All spaces are loaded and filtered here, so the work grows with the number of spaces on
        // the instance.
        List<Space> spaces = spaceManager.getAllSpaces();
        // The id is the space key, the text is the space name and the third field is the space's
        // URL path.
        List<IdTextModel> idTextModels = spaces
                .stream()
                .filter(space -> {
                    // Only a missing q disables filtering. An empty q splits into one empty term,
                    // which every key and name contains, so it also returns all spaces.
                    if (query == null) {
                        return true;
                    }
                    // q is a comma-separated list of terms, and the terms are not trimmed: "ds,
                    // hr" searches for "ds" and " hr" with its leading space. A space is kept when
                    // any term occurs in its key or its name, ignoring case.
                    String[] queryParams = query.split(",");
                    return Arrays
                                .stream(queryParams)
                                .anyMatch(param -> StringUtils.containsIgnoreCase(space.getKey(), param) || StringUtils.containsIgnoreCase(space.getName(), param));
                })
                .map(space -> new IdTextModel(space.getKey(), space.getName(), space.getUrlPath(), ""))
                .collect(Collectors.toList());
        Gson gson = new Gson();
        return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
    }

    @GET
    @Path("/pages")
    @Produces({MediaType.APPLICATION_JSON})
    @XsrfProtectionExcluded
    public Response getPages(
            @QueryParam("q") String query,
            @QueryParam("spaceKey") String spaceKey
    ) {
        if (!securityCheckManager.isUserHasPermissions()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Access denied").build();
        }

        // Starts empty, so an unknown spaceKey still gets 200 with an empty array.
        List<IdTextModel> idTextModels = Lists.newArrayList();
        Space space = spaceManager.getSpace(spaceKey);
        if (space != null) {
            List<Page> pages = pageManager.getPages(space, true);
            // A blank q keeps every page of the space; otherwise the title must contain q ignoring
            // case. The numeric page id is sent as a string, like the string ids of the other
            // pickers.
            idTextModels = pages
                    .stream()
                    .filter(page -> StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(page.getTitle(), query))
                    .map(page -> new IdTextModel(String.valueOf(page.getId()), page.getTitle(), page.getUrlPath(), ""))
                    .collect(Collectors.toList());
        }

        Gson gson = new Gson();
        return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
    }
}
