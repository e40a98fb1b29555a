/*
 * Confluence user-profile webwork action that accepts only GET requests and leaves all other
 * handling to the inherited execute method.
 */
package de.telnevia.confluence.ctipe.conf8.webwork;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

public class ConfigureAction extends AbstractUserProfileAction {

    @Override
    @PermittedMethods( {HttpMethod.GET} )
    public String execute() throws Exception {
        return super.execute();
    }

}
