/*
 * Handles the REST calls behind user switching: searching users, reporting whether a user may
 * switch, listing recent users, switching and switching back, and choosing the group that gates
 * it. Permission rules come from SudoAccessUtils, which reads the group saved through
 * ConfigurationManager. The switch itself is delegated to SudoService. The caller is read from
 * AuthenticatedUserThreadLocal on each request, not stored in fields.
 */
package de.telnevia.confluence.fus.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.query.FullNameTermQuery;
import com.atlassian.user.search.query.MultiTermBooleanQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.UserNameTermQuery;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import de.telnevia.confluence.fus.component.LastUserKeyManager;
import de.telnevia.confluence.fus.component.LicenseManager;
import de.telnevia.confluence.fus.component.SudoService;
import de.telnevia.confluence.fus.component.manager.ConfigurationManager;
import de.telnevia.confluence.fus.exception.SudoForbiddenException;
import de.telnevia.confluence.fus.model.UserModel;
import de.telnevia.confluence.fus.model.json.IdTextModel;
import de.telnevia.confluence.fus.util.SudoAccessUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints for searching users, switching to another user and configuring the group allowed to switch.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class SudoResources {
    private static final Logger log = LoggerFactory.getLogger(SudoResources.class);
    private final UserAccessor userAccessor;

    private final SudoAccessUtils sudoAccessUtils;
    private final LastUserKeyManager lastUserKeyManager;
    private final LicenseManager licenseManager;
    private final SudoService sudoService;
    private final ConfigurationManager configurationManager;
    /**
     * One Gson instance is shared across requests; Gson is thread-safe, so no per-call instance is
     * needed.
     */
    private final Gson gson = new Gson();

    public SudoResources(@ComponentImport UserAccessor userAccessor,
                         SudoAccessUtils sudoAccessUtils, LastUserKeyManager lastUserKeyManager,
                         LicenseManager licenseManager,
                         SudoService sudoService,
                         ConfigurationManager configurationManager) {
        this.userAccessor = userAccessor;
        this.sudoAccessUtils = sudoAccessUtils;
        this.lastUserKeyManager = lastUserKeyManager;
        this.licenseManager = licenseManager;
        this.sudoService = sudoService;
        this.configurationManager = configurationManager;

    }


    @GET
    @Path("users/search")
    public List<UserModel> search(@QueryParam("query") String query) {
        // Null for anonymous callers, in which case no one is excluded from the results.
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        final List<UserModel> userModels = Lists.newArrayList();
        // Both terms match the text anywhere in the login name or full name, and anyOf combines
        // them, so query "ann" finds login "joann" as well as full name "Anna Smith".
        final UserNameTermQuery query1 = new UserNameTermQuery(query, "contains");
        final FullNameTermQuery query2 = new FullNameTermQuery(query, "contains");
        try {
            final List<User> foundUsers = userAccessor.findUsersAsList(MultiTermBooleanQuery.anyOf(new Query[]{query1, query2}));
            foundUsers.forEach(user -> {
                // Compares by login name so the caller never appears in their own results.
                if (currentUser == null || !StringUtils.equals(user.getName(), currentUser.getName())) {
                    userModels.add(UserModel.builder().name(user.getName()).displayName(user.getFullName()).build());
                }
            });
        } catch (EntityException e) {
            // If the lookup throws, the list is still empty, so the caller gets an empty JSON
            // array rather than an error status.
            log.error(e.getMessage(), e);
        }
        return userModels;

    }


    @GET
    @Path("can-use")
    @Produces(MediaType.TEXT_PLAIN)
    public String canUseSudo(@QueryParam("user") String user, @Context HttpServletRequest request) {
        // getSession() creates a session if none exists. A non-zero Integer under sudo-session-id
        // returns "sudo-session" before any permission check: value 5 returns it, while 0 or a
        // non-Integer falls through.
        if (null != request) {
            HttpSession session = request.getSession();
            if (null != session) {
                Object object = session.getAttribute("sudo-session-id");
                if (object instanceof Integer && (Integer) object != 0) {
                    return "sudo-session";
                }
            }
        }

        // Checks the user named in the query, not the caller; an unknown name yields "false".
        final ConfluenceUser userObject = userAccessor.getUserByName(user);
        if (userObject != null && sudoAccessUtils.canSudo(userObject)) {
            return Boolean.TRUE.toString();
        } else {
            return Boolean.FALSE.toString();
        }
    }

    @GET
    @Path("last-users")
    public Response getLastUsers() {
        // Null keys in the returned list are skipped below.
        final List<String> userKeys = lastUserKeyManager.pop(3);
        // LinkedHashMap keeps the key order in the JSON output, e.g. {"jdoe":"John Doe"}. Two keys
        // that resolve to the same login name collapse into one entry.
        final HashMap<String, String> users = new LinkedHashMap<>();
        userKeys.forEach(u -> {
            if (u != null) {
                final UserKey userKey = new UserKey(u);
                ConfluenceUser user = userAccessor.getUserByKey(userKey);
                // the user may have been removed since it was recorded
                if (user != null) {
                    users.put(user.getName(), user.getFullName());
                }
            }
        });

        return Response.ok(gson.toJson(users)).build();
    }

    @POST
    @Path("switch")
    public Response switchTo(@FormParam("targetUser") String targetUser) {
        // The license is checked first, so an invalid license returns 403 even for permitted
        // users.
        if (!licenseManager.isLicenseValid()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // canSudo is false for a null user, so anonymous requests also get 403. The target name
        // goes to SudoService without being looked up here.
        if (sudoAccessUtils.canSudo(currentUser)) {
            sudoService.sudo(targetUser);
            return Response.ok().build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }



    @GET
    @Path("user-groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserGroups(@QueryParam("q") String query) {
        try {
            // All groups are loaded and filtered in memory. A blank q keeps every group; otherwise
            // the match is a case-insensitive substring, so q "ADM" keeps
            // "confluence-administrators".
            List<Group> groupNamesForUserName = userAccessor.getGroupsAsList();
            final List<IdTextModel> idTextModels = groupNamesForUserName
                    .stream()
                    .filter(groupName -> StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(groupName.getName(), query))
                    .map(groupName ->
                            new IdTextModel(groupName.getName(), groupName.getName()))
                    .collect(Collectors.toList());
            // Produces a JSON array of IdTextModel objects, each built with the group name as both
            // arguments.
            return Response.ok(gson.toJson(gson.toJsonTree(idTextModels))).build();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes a 500 whose body is the exception message written as a JSON
            // string.
            return Response.serverError().entity(gson.toJson(e.getMessage())).build();
        }
    }

    @POST
    @Path("save-group")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setGroup(@FormParam("group") String group) {
            // Only administrators may change the group. The name is saved as given, without
            // checking that such a group exists; checkGroup reports that case afterwards.
            if (!sudoAccessUtils.canConfigureSudo(AuthenticatedUserThreadLocal.get())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            configurationManager.setFusGroup(group);
            return Response.status(Response.Status.OK).build();
    }

    @GET
    @Path("check-group")
    @Produces(MediaType.TEXT_PLAIN)
    public Response checkGroup() {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // "missed" is returned only when an administrator calls, a group is configured and no
        // group of that name exists. Non-admins, and setups with no group configured, get "ok".
        if (sudoAccessUtils.canConfigureSudo(user)) {
            String fusGroup = configurationManager.getFusGroup();
            if (StringUtils.isNotBlank(fusGroup)) {
                Group group = userAccessor.getGroup(fusGroup);
                if (group == null) {
                    return Response.ok("missed", MediaType.TEXT_PLAIN).build();
                }
            }
        }
        return Response.ok("ok", MediaType.TEXT_PLAIN).build();
    }

    @POST
    @Path("/sudo")
    public Response doSudo(@FormParam("targetUser") String targetUser, @FormParam("pageId") Integer pageId) {
        try {
            // The redirect value comes from SudoService.doSudoAction. A SudoForbiddenException
            // becomes a 403 whose body holds its text under the key message.
            return Response.ok().entity(gson.toJson(ImmutableMap.of("redirect", sudoService.doSudoAction(targetUser, pageId)))).build();
        } catch (SudoForbiddenException e) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(gson.toJson(ImmutableMap.of("message", e.getMessage()))).build();
        }
    }

    @POST
    @Path("/unsudo")
    public Response unSudo(@FormParam("pageId") Integer pageId) {
        // Returns the redirect target from SudoService.doUnSudoAction under the key redirect, in
        // the same shape as doSudo.
        return Response.ok().entity(gson.toJson(ImmutableMap.of("redirect", sudoService.doUnSudoAction(pageId)))).build();
    }

}
