/*
 * User-profile action limited to GET requests; execute adds nothing and returns the result of the
 * inherited user-profile action unchanged.
 */
package de.telnevia.confluence.ctipe.conf10.webwork;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

public class DefaultAction extends AbstractUserProfileAction {

	@PermittedMethods({HttpMethod.GET})
	@Override
	public String execute() throws Exception {
		return super.execute();
	}

}
