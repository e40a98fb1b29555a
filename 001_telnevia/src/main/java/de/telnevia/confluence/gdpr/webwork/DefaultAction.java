/*
 * Serves a GET-only page that first checks a display condition. If the check passes, it hands the
 * view the configured rows-per-page and the license state through the inherited data map. All
 * three services arrive through the setters and must be set before execute runs.
 */
package de.telnevia.confluence.gdpr.webwork;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

import de.telnevia.confluence.gdpr.component.service.TelneviaLicenseService;
import de.telnevia.confluence.gdpr.component.service.CustomConditionService;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

public class DefaultAction extends ExtendedConfluenceActionSupport {
    private TelneviaLicenseService telneviaLicenseService;

    private GDPRSettingsManager GDPRSettingsManager;
    private CustomConditionService customConditionService;

    @PermittedMethods({HttpMethod.GET})
    public String execute() throws Exception {
        // A failed check returns "error" before any view data is added.
        if (!customConditionService.shouldDisplay()) {
            return "error";
        }

        // These keys reach the view through the inherited getData mapping.
        data.put("rowsPerPage", GDPRSettingsManager.getRowsPerPage());
        data.put("isLicenseValid", telneviaLicenseService.isLicenseValid());

        return "success";
    }

    public void setTelneviaLicenseService(TelneviaLicenseService telneviaLicenseService) {
        this.telneviaLicenseService = telneviaLicenseService;
    }

    public void setGDPRSettingsManager(GDPRSettingsManager GDPRSettingsManager) {
        this.GDPRSettingsManager = GDPRSettingsManager;
    }

    public void setCustomConditionService(CustomConditionService customConditionService) {
        this.customConditionService = customConditionService;
    }
}
