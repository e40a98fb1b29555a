/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/** An action on the signed-in user's own profile. */
public class AbstractUserProfileAction extends ConfluenceActionSupport {
    @Override
    public boolean isPermitted() {
        return getAuthenticatedUser() != null;
    }
}
