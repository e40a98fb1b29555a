/*
 * Decides whether a Confluence user may use the GDPR administration functions. It combines the
 * user manager's admin checks with an optional group restriction read from the GDPR settings.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityCheckManager {
    private final GDPRSettingsManager GDPRSettingsManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;

    @Autowired
    public SecurityCheckManager(GDPRSettingsManager GDPRSettingsManager,
                                UserAccessor userAccessor,
                                UserManager userManager){
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
    }

    /**
     * The user of the current request passes only as an admin or system admin. If an allowed group
     * is configured, the user must also be a member of it. A blank setting lets every admin
     * through, while a configured group such as gdpr-team rejects an admin outside it.
     */
    public Boolean isUserHasPermissions(){
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return false;
        }
        final String gdprGroupString = GDPRSettingsManager.getAllowedGroup();
        return (userManager.isAdmin(user.getKey()) || userManager.isSystemAdmin(user.getKey())) &&
                (StringUtils.isBlank(gdprGroupString) || userAccessor.hasMembership(gdprGroupString, user.getName()));
    }

    /**
     * Unlike the check above, this ignores the allowed group. It returns false for a null user
     * instead of failing.
     */
    public Boolean isUserConfluenceAdmin(ConfluenceUser user){
        if (user == null) {
            return false;
        }
        return userManager.isAdmin(user.getKey()) || userManager.isSystemAdmin(user.getKey());
    }
}
