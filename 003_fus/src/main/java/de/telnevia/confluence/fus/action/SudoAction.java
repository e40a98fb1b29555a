/*
 * Checks whether the logged-in user may switch users. If so, it returns success with the site base
 * URL stored as the redirect; otherwise it records an access-denied error and returns the
 * securitybreach result.
 */
package de.telnevia.confluence.fus.action;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.user.ConfluenceUser;

import de.telnevia.confluence.fus.util.SudoAccessUtils;

public class SudoAction extends AbstractSudoAction implements Beanable {

    private final SudoAccessUtils sudoAccessUtils;

    public SudoAction(SudoAccessUtils sudoAccessUtils) {
        this.sudoAccessUtils = sudoAccessUtils;
    }

    @Override
    public String execute() {
        String redirect = getGlobalSettings().getBaseUrl();

        ConfluenceUser currentUser = this.getAuthenticatedUser();

        if (sudoAccessUtils.canSudo(currentUser)) {
            this.data.put("redirect", redirect);
            return "success";
        }

        addActionError("sudo-access-denied-page.message", new Object[0]);
        return "securitybreach";
    }

    /**
     * @return Data map of action
     */
    public Object getBean() {
        // Exposes the same map that execute fills, so bean output carries the redirect entry.
        return this.data;
    }
}
