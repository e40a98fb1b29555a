/*
 * Space-admin action that accepts only GET requests. It asks the injected license service whether
 * the license is valid, then hands off to the standard SpaceAdminAction handling and exposes the
 * result through getLicense.
 */
package de.telnevia.confluence.ctipe.webwork;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

import de.telnevia.confluence.ctipe.shared.component.TelneviaLicenseService;

public class RestrictionAction extends SpaceAdminAction {

        /**
         * The Licence Service.
         */
        private TelneviaLicenseService telneviaLicenseService;

        /**
         * The license status.
         */
        private Boolean license = false;

        /**
         * Check the license status.
         */
        @Override
        @PermittedMethods(HttpMethod.GET)
        public String execute() throws Exception {
            // The status is set before delegating to the parent, so it is in place for the
            // returned result. Before execute runs, getLicense reports false.
            license = telneviaLicenseService.isLicenseValid();
            return super.execute();
        }

        /**
         * Setter for the {@link TelneviaLicenseService}.
         */
        public void setTelneviaLicenseService(TelneviaLicenseService telneviaLicenseService) {
            // This must be set before execute is called, since execute dereferences it.
            this.telneviaLicenseService = telneviaLicenseService;
        }

        /**
         * Getter for {@link #license}.
         */
        public Boolean getLicense(){
            return license;
        }
    }
