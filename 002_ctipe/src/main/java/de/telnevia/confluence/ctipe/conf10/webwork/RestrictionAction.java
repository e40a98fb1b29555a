/*
 * Space-admin action, GET only, that asks the license service whether the app license is valid
 * before running the inherited space-admin logic. It stores the answer so the view can read it
 * through getLicense. The service has to be injected through the setter before execute runs, and
 * the flag reads false until execute has run.
 */
package de.telnevia.confluence.ctipe.conf10.webwork;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

import de.telnevia.confluence.ctipe.shared.component.TelneviaLicenseService;

public class RestrictionAction extends SpaceAdminAction {

	private TelneviaLicenseService telneviaLicenseService;

	private Boolean license = false;


	@PermittedMethods({HttpMethod.GET})
	@Override
	public String execute() throws Exception {
		license = telneviaLicenseService.isLicenseValid();
		return super.execute();
	}

	public void setTelneviaLicenseService(TelneviaLicenseService telneviaLicenseService) {
		this.telneviaLicenseService = telneviaLicenseService;
	}

	public Boolean getLicense() {
		return license;
	}
}
