/*
 * Removes a user's own global USECONFLUENCE permission entries and reports the outcome.
 * changeIssues reads all global permissions and keeps the entries of that type whose user subject
 * equals the user. It then removes them one by one, so entries whose user subject is another user
 * or none are left in place.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.global;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalPermissionChanger extends GlobalContentChanger{

    private static final Logger log = LoggerFactory.getLogger(GlobalPermissionChanger.class);

    /**
     * Name reported with each result from this changer.
     */
    public static final String NAME = "deleteFromGlobalPermissions";

    private static final String GROUP = "global";

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    protected GlobalPermissionChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                       SpacePermissionManager spacePermissionManager) {
        super(pluginSettingsFactory);
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    public ContentChangerResult changeIssues(String currentJobId, ConfluenceUser sourceUser) {
        setJobMessage(currentJobId, "Remove user from global permissions...");
        String changesTotal = "";
        StringBuilder changesSuccess = new StringBuilder();
        String changesFail = "";
        List<SpacePermission> globalPermissions = spacePermissionManager.getGlobalPermissions();
        // Only entries typed "USECONFLUENCE" with a user subject equal to sourceUser are selected;
        // an empty selection leaves success and fail empty.
        List<SpacePermission> sourceUserPermissions = globalPermissions.stream().filter(x -> x.getType().equals("USECONFLUENCE")).filter(
                perm -> Objects.equals(perm.getUserSubject(), sourceUser)
        ).collect(Collectors.toList());
        // One try covers the whole loop, so the first failing removal stops it; entries removed
        // before it stay removed, and the fail text holds only that exception's message.
        try {
            for (SpacePermission sourceUserPermission : sourceUserPermissions) {
                spacePermissionManager.removePermission(sourceUserPermission);
                changesSuccess.append(sourceUserPermission.getType());
            }
        }catch (Exception e){
            changesFail = e.getMessage();
            e.printStackTrace();
        }
        // Success and fail texts get their prefix and trailing newline only when non-empty; the
        // total is passed as the empty string it started as.
        return new ContentChangerResult(this.getChangerName(), changesTotal, changesSuccess.length()>0 ? buildMessage(Arrays.asList("Successfully cleared user data ", changesSuccess.toString(), "\n")) : changesSuccess.toString(),
                !changesFail.isEmpty() ? buildMessage(Arrays.asList("Failed to clear user data ", changesFail, "\n")) : changesFail);
    }

    @Override
    public String getChangerName() {
        return GlobalPermissionChanger.NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }
}
