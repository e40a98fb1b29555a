/*
 * Decides who may switch users and who may configure that. Both require Confluence admin or system
 * admin rights, and switching also requires membership in the configured group whenever one is
 * saved. canSudo reads the group name from ConfigurationManager on every call, so a saved change
 * applies at once.
 */
package de.telnevia.confluence.fus.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.telnevia.confluence.fus.component.manager.ConfigurationManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SudoAccessUtils {
    @ComponentImport
    private final UserManager userManager;

    private final ConfigurationManager configurationManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @Autowired
    public SudoAccessUtils(UserManager userManager, ConfigurationManager configurationManager, UserAccessor userAccessor) {
        this.userManager = userManager;
        this.configurationManager = configurationManager;
        this.userAccessor = userAccessor;
    }

    public boolean canSudo(ConfluenceUser user) {
        if (user == null) {
            return false;
        }
        final String runFusGroup = configurationManager.getFusGroup();
        // A blank or unset group lets any administrator switch. With "sudoers" saved, an admin
        // outside that group gets false.
        if (StringUtils.isBlank(runFusGroup)) {
            return isAdministrator(user);
        } else {
            return isAdministrator(user) && isFusGroup(runFusGroup, user);
        }
    }

    public boolean canConfigureSudo(ConfluenceUser user) {
        return user != null && isAdministrator(user);
    }

    public boolean isAdministrator(ConfluenceUser user) {
        // Needs a non-null user, because user.getKey() is called; canSudo and canConfigureSudo
        // check for null first.
        return userManager.isSystemAdmin(user.getKey()) || userManager.isAdmin(user.getKey());
    }

    public boolean isFusGroup(String fusGroup, ConfluenceUser user) {
        // Looks up membership by group name and the user's login name.
        return userAccessor.hasMembership(fusGroup, user.getName());
    }
}
