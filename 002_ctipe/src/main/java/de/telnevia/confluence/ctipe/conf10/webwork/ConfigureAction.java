/*
 * Confluence action that accepts only GET requests and adds no logic of its own, returning
 * whatever result the inherited action support's execute gives.
 */
package de.telnevia.confluence.ctipe.conf10.webwork;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

public class ConfigureAction extends ConfluenceActionSupport {

	@PermittedMethods({HttpMethod.GET})
	@Override
	public String execute() throws Exception {
		return super.execute();
	}
}
