/*
 * Decides whether the current request's user may see the GDPR features: anonymous requests are
 * refused, every logged-in user passes when no allowed group is configured, and otherwise only
 * members of that configured group pass.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Strings;

import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConditionService {

    @ComponentImport
    private final UserAccessor userAccessor;

    private final GDPRSettingsManager GDPRSettingsManager;

    @Autowired
    public ConditionService(UserAccessor userAccessor, GDPRSettingsManager GDPRSettingsManager) {
        this.userAccessor = userAccessor;
        this.GDPRSettingsManager = GDPRSettingsManager;
    }

    public boolean shouldDisplay(){

        String username = AuthenticatedUserThreadLocal.getUsername();
        String runGdprGroup = GDPRSettingsManager.getAllowedGroup();

        if (Strings.isNullOrEmpty(username)) {
            return false;
        }
        // An unset or empty group setting turns the group check off instead of blocking everyone.
        if (Strings.isNullOrEmpty(runGdprGroup)) {
            return true;
        }
        // The name from the thread-local is resolved to a user before its membership in the
        // configured group is checked.
        ConfluenceUser user = userAccessor.getUserByName(username);
        return userAccessor.hasMembership(runGdprGroup, user.getName());
    }

}
