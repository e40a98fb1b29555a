/*
 * Blanks every profile property of a user. For each profile group from UserDetailsManager it takes
 * that group's keys and sets the user's value for each key to the empty string. Each key is listed
 * in both total and success as it is written, and any exception ends the whole pass.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.global;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDataChanger extends GlobalContentChanger {

    /**
     * Name reported with each result from this changer.
     */
    private static final String NAME = "clearProfile";

    private static final String GROUP = "global";

    @ComponentImport
    private UserDetailsManager userDetailsManager;


    @Autowired
    protected UserDataChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                              UserDetailsManager userDetailsManager) {
        super(pluginSettingsFactory);
        this.userDetailsManager = userDetailsManager;
    }

    @Override
    public ContentChangerResult changeIssues(String currentJobId, ConfluenceUser sourceUser) {
        setJobMessage(currentJobId, "Clear user data...");
        StringBuilder changesTotal = new StringBuilder();
        StringBuilder changesSuccess = new StringBuilder();
        String changesFail = "";
        // One try covers both loops, so a failure on one key skips all later keys and groups,
        // while keys already cleared stay cleared and stay in the lists.
        try {
            for (String group : userDetailsManager.getProfileGroups()) {
                List<String> keys = userDetailsManager.getProfileKeys(group);
                for (String key : keys) {
                    userDetailsManager.getStringProperty(sourceUser, key);
                    // Keys are cleared whether or not the user had a value, so every key of every
                    // group counts as a change.
                    userDetailsManager.setStringProperty(sourceUser, key, "");
                    // Example: keys phone and department give total "phone, department, " and
                    // success "Successfully cleared user data phone, department, \n".
                    changesSuccess.append(key).append(", ");
                    changesTotal.append(key).append(", ");
                }
            }
        } catch (Exception e) {
            changesFail = e.getMessage();
            e.printStackTrace();
        }

        // The fail text carries only the exception message and gets its prefix only when it is
        // non-empty.
        return new ContentChangerResult(getChangerName(), changesTotal.toString(),
                changesSuccess.length()>0 ? buildMessage(Arrays.asList("Successfully cleared user data ", changesSuccess.toString(), "\n")) : changesSuccess.toString(),
                !changesFail.isEmpty() ? buildMessage(Arrays.asList("Failed to clear user data ", changesFail, "\n")) : changesFail);
    }

    @Override
    public String getChangerName() {
        return UserDataChanger.NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }
}
