/*
 * Space-admin webwork action that, on each GET request, asks the injected license service whether
 * the license is valid and exposes the answer through getLicense.
 */
package de.telnevia.confluence.ctipe.conf8.webwork;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

import de.telnevia.confluence.ctipe.shared.component.TelneviaLicenseService;

public class RestrictionAction extends SpaceAdminAction {

    private TelneviaLicenseService telneviaLicenseService;

    /**
     * Stays false until execute runs, so getLicense reports no license before then.
     */
    private Boolean license = false;

    @Override
    @PermittedMethods( {HttpMethod.GET} )
    public String execute() throws Exception {
        // Requires setTelneviaLicenseService to have been called first.
        license = telneviaLicenseService.isLicenseValid();
        return super.execute();
    }

    /**
     * Sets telneviaLicenseService.
     *
     * @param telneviaLicenseService telneviaLicenseService
     */
    public void setTelneviaLicenseService(TelneviaLicenseService telneviaLicenseService) {
        this.telneviaLicenseService = telneviaLicenseService;
    }

    public Boolean getLicense() {
        return license;
    }
}
