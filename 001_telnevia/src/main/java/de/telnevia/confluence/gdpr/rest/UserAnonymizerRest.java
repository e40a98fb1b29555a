/*
 * Serves the JSON REST endpoints of the user anonymizer: checking a user, applying global account
 * changes, starting content search or anonymization tasks, polling and stopping the running task,
 * and reporting whether an optional add-on is enabled. Most handlers first call the permission
 * gate on gdprUserManager, and each handler that catches GDPRException turns it into a response
 * through GDPRExceptionHandler. Configurations arrive as a JSON string in the form field config
 * and are parsed by Gson into a String-to-String map. Content tasks share one stored result:
 * starting a task clears it, getJobStatus reads it, and stopCurrentJob asks the service to stop
 * the task.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.component.service.UserAnonymizerService;
import de.telnevia.confluence.gdpr.component.service.UserAnonymizerTaskExecutiveService;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Path("/user-anonymizer")
@Produces({"application/json"})
public class UserAnonymizerRest {
    @ComponentImport
    private final UserAccessor userAccessor;

    // Not marked @ComponentImport here; the constructor's @Qualifier selects the bean named
    // userManager.
    private final UserManager userManager;

    @ComponentImport
    private final PluginAccessor pluginAccessor;

    private final IGDPRUserManager gdprUserManager;

    @ComponentImport
    private final I18nResolver i18n;

    private final UserAnonymizerTaskExecutiveService userAnonymizerTaskExecutiveService;

    private final UserAnonymizerService userAnonymizerService;

    @Autowired

    public UserAnonymizerRest(
            UserAccessor userAccessor,
            @Qualifier("userManager") UserManager userManager,
            PluginAccessor pluginAccessor,
            IGDPRUserManager gdprUserManager,
            I18nResolver i18n,
            UserAnonymizerTaskExecutiveService userAnonymizerTaskExecutiveService,
            UserAnonymizerService userAnonymizerService) {
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.pluginAccessor = pluginAccessor;
        this.gdprUserManager = gdprUserManager;
        this.i18n = i18n;
        this.userAnonymizerTaskExecutiveService = userAnonymizerTaskExecutiveService;
        this.userAnonymizerService = userAnonymizerService;
    }

    @GET
    @Path("/check-user/{userName}")
    public Response checkUserForUpdateRights(@PathParam("userName") String userName) {
        try {
            // Permission gate: the forbidden text is looked up through i18n before the call, and
            // any GDPRException it throws skips the rest of the handler and is converted by the
            // catch below.
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));

            // The lookup goes by user name, and a null result means no account has that name.
            ConfluenceUser applicationUser = this.userAccessor.getUserByName(userName);
            if (applicationUser != null) {

                // Both flags are set to true whenever the user exists; no per-user rights are
                // evaluated here.
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("canUpdateGroupMembershipForUser", true);
                resultMap.put("canUpdateUser", true);

                return Response.ok().entity(new Gson().toJson(resultMap)).build();
            } else {
                // A 204 with no body tells the client the user name is unknown.
                return Response.noContent().build();
            }
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/global-changes")
    public Response runGlobalChanges(@FormParam("config") String config) {
        try {
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));
            // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a
            // Map<String, String> instead of a raw map.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> configMap = new Gson().fromJson(config, type);

            // The key userName in the config selects the target account.
            ConfluenceUser applicationUser = this.userAccessor.getUserByName(configMap.get("userName"));
            if (applicationUser != null) {
                // A target account with admin or system-admin rights is refused with 403, so only
                // ordinary accounts reach runGlobalChanges.
                if (!this.userManager.isAdmin(applicationUser.getKey()) && !this.userManager.isSystemAdmin(applicationUser.getKey())) {
                    // The whole map goes to the service. Its String result is serialized by Gson,
                    // so the client receives a JSON string literal; for example, done becomes
                    // "done".
                    String result = this.userAnonymizerService.runGlobalChanges(configMap);
                    return Response.ok().entity(new Gson().toJson(result)).build();
                } else {
                    return Response.status(403)
                            .entity("User has admin or system admin rights and can not be modificated")
                            .build();
                }
            } else {
                return Response.noContent().build();
            }
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/content-changes/check")
    public Response checkConfigForContentChanges(@FormParam("config") String config) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> configMap = new Gson().fromJson(config, type);
        return Response.ok().build();
    }

    @POST
    @Path("/content-changes")
    public Response runContentChanges(@FormParam("config") String config) {
        try {
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> configMap = new Gson().fromJson(config, type);

            // taskType tells the executive service which kind of task to run, anonymize here and
            // search in getAffectedContent, and it overwrites any taskType the client sent.
            configMap.put("taskType", "anonymize");
            // Clearing the stored result first keeps a later status poll from reporting the
            // outcome of an earlier task.
            this.userAnonymizerService.removeTaskResult();

            // The response is 200 whenever no GDPRException is thrown, and the task's outcome is
            // read afterwards through getJobStatus.
            this.userAnonymizerTaskExecutiveService.executeIfExists(configMap);

            return Response.ok().build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/content-changes/affected")
    public Response getAffectedContent(@FormParam("config") String config) {
        try {
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> configMap = new Gson().fromJson(config, type);

            // The flow is the same as runContentChanges, but with taskType search.
            configMap.put("taskType", "search");
            this.userAnonymizerService.removeTaskResult();

            this.userAnonymizerTaskExecutiveService.executeIfExists(configMap);

            return Response.ok().build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/content-changes/job")
    public Response getJobStatus() {
        try {
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));
            // Gson wraps the stored result as a JSON string, and a null result is sent as the
            // literal null.
            String status = this.userAnonymizerService.getTaskResult();

            return Response.ok().entity(new Gson().toJson(status)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/job")
    public Response stopCurrentJob() {
        try {
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));
            // The service's message string is sent back as a JSON string with status 200.
            String resultMessage = this.userAnonymizerService.stopCurrentJob();

            return Response.ok(new Gson().toJson(resultMessage)).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/check-additional-addons")
    public Response getAdditionalAddons() {
        try {
            this.gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(this.i18n.getText("java-forbidden-exception-message"));

            // Asks the plugin system whether the plugin with this key is enabled. Maps.getMapData
            // wraps the answer under the key digitalSignature before it is serialized.
            Boolean isDigitalSignatureEnabled = this.pluginAccessor.isPluginEnabled("com.baloise.confluence.digital-signature");
            return Response.ok().entity(new Gson().toJson(Maps.getMapData("digitalSignature", isDigitalSignatureEnabled))).build();
        } catch (GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }
}
