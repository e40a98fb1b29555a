/*
 * Prepares the user-switch form for permitted users. It reads up to ten recently switched-to user
 * keys, resolves each key to a login name and full name, and passes them to the view together with
 * the current switch state. Users without permission get an access-denied error and the
 * securitybreach result.
 */
package de.telnevia.confluence.fus.action;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import de.telnevia.confluence.fus.component.LastUserKeyManager;
import de.telnevia.confluence.fus.component.SudoService;
import de.telnevia.confluence.fus.util.SudoAccessUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SudoFormPageAction extends AbstractSudoAction {

    private SudoService sudoService;
    private LastUserKeyManager lastUserKeyManager;
    @ComponentImport
    private UserAccessor userAccessor;
    private SudoAccessUtils sudoAccessUtils;

    @Override
    public String execute() throws Exception {
        ConfluenceUser currentUser = this.getAuthenticatedUser();

        if (sudoAccessUtils.canSudo(currentUser)) {
            List<String> userKeys = lastUserKeyManager.pop(10);
            // LinkedHashMap keeps the stored order, newest first. If two keys resolve to the same
            // login name, a single entry remains, at the position of the first one.
            HashMap<String, String> users = new LinkedHashMap<>();

            userKeys.forEach(u -> {
                // Null entries in the stored list are skipped before a UserKey is built.
                if (u != null) {
                    UserKey userKey = new UserKey(u);
                    ConfluenceUser user = userAccessor.getUserByKey(userKey);
                    // stored keys may belong to users that no longer exist
                    if (user != null) {
                        users.put(user.getName(), user.getFullName());
                    }
                }
            });

            // Lets the form tell whether the session is already switched, since SudoService.sudo
            // refuses to nest switches.
            this.data.put("isSudoSession", sudoService.isSudoSession());
            this.data.put("userKeys", users);
            return "success";
        }

        addActionError("sudo-access-denied-page.message", new Object[0]);
        return "securitybreach";
    }

    public void setSudoService(SudoService sudoService) {
        this.sudoService = sudoService;
    }

    public void setLastUserKeyManager(LastUserKeyManager lastUserKeyManager) {
        this.lastUserKeyManager = lastUserKeyManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {this.userAccessor = userAccessor;}

    public void setSudoAccessUtils(SudoAccessUtils sudoAccessUtils) {
        this.sudoAccessUtils = sudoAccessUtils;
    }
}
