/*
 * Removes a user from every group that the group manager returns for them, and reports which group
 * names succeeded or failed. getGroups wraps the lookup and turns an EntityException into null,
 * which changeIssues records as "Failed to get groups". Otherwise each removal runs in its own try
 * block, so one failing group does not stop the rest.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.global;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteFromGroups extends GlobalContentChanger {

    /**
     * Name reported with each result from this changer.
     */
    private static final String NAME = "deleteFromGroups";

    private static final String GROUP = "global";

    @ComponentImport
    private GroupManager groupManager;


    @Autowired
    protected DeleteFromGroups(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                               GroupManager groupManager) {
        super(pluginSettingsFactory);
        this.groupManager = groupManager;
    }

    /**
     * Example: with groups a and b, where removing b throws, the total is "a, b, ", success is
     * "Successfully removed from groups a, \n" and fail is "Failed to remove from groups b, \n".
     */
    @Override
    public ContentChangerResult changeIssues(String currentJobId, ConfluenceUser sourceUser) {
        setJobMessage(currentJobId, "Remove user from all internal groups...");
        StringBuilder changesTotal = new StringBuilder();
        StringBuilder changesSuccess = new StringBuilder();
        StringBuilder changesFail = new StringBuilder();
        Pager<Group> groups = getGroups(sourceUser);
        if(groups!=null) {
            for (Group group : groups) {
                try {
                    // The name is added to the total before the removal, so a failed group appears
                    // in both the total and the fail list.
                    changesTotal.append(group.getName()).append(", ");
                    setJobMessage(currentJobId, "Updating group \"" + group.getName() + " \"");
                    groupManager.removeMembership(group, sourceUser);
                    changesSuccess.append(group.getName()).append(", ");
                } catch (Exception e) {
                    changesFail.append(group.getName()).append(", ");
                    e.printStackTrace();
                }
            }
        }else{
            changesTotal.append("Failed to get groups");
        }

        // Prefixes and the trailing newline are added only to non-empty lists; an empty list is
        // passed through as "".
        return new ContentChangerResult(getChangerName(), changesTotal.toString(),
                changesSuccess.length()>0 ? buildMessage(Arrays.asList("Successfully removed from groups ", changesSuccess.toString(), "\n")) : changesSuccess.toString(),
                changesFail.length()>0 ? buildMessage(Arrays.asList("Failed to remove from groups ", changesFail.toString(), "\n")) : changesFail.toString());
    }

    @Override
    public String getChangerName() {
        return DeleteFromGroups.NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }


    /**
     * Returns null instead of throwing when the lookup fails with EntityException.
     */
    private Pager<Group> getGroups(ConfluenceUser user) {
        try {
            Pager<Group> groups = groupManager.getGroups(user);
            return groups;
        } catch (EntityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
