/*
 * Profile-area action that returns "error" when the display condition fails and otherwise exposes
 * the license state to the view. It keeps its own data map because it extends the profile action
 * base rather than ExtendedConfluenceActionSupport.
 */
package de.telnevia.confluence.gdpr.webwork;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.confluence.xwork.ActionViewDataMappings;

import de.telnevia.confluence.gdpr.component.service.TelneviaLicenseService;
import de.telnevia.confluence.gdpr.component.service.CustomConditionService;

import java.util.HashMap;
import java.util.Map;

public class DefautltUserProfileAction extends AbstractUserProfileAction {
    private TelneviaLicenseService telneviaLicenseService;
    private CustomConditionService customConditionService;

    protected final Map data = new HashMap();

    /**
     * The mapping annotation exposes each entry of this map to the view as its own value.
     */
    @ActionViewDataMappings
    public Map getData() {
        return data;
    }

    public String execute() throws Exception {
        if(!customConditionService.shouldDisplay()) {
            return "error";
        }

        data.put("isLicenseValid", telneviaLicenseService.isLicenseValid());

        return SUCCESS;
    }

    public void setTelneviaLicenseService(TelneviaLicenseService telneviaLicenseService) {
        this.telneviaLicenseService = telneviaLicenseService;
    }

    public void setCustomConditionService(CustomConditionService customConditionService) {
        this.customConditionService = customConditionService;
    }
}
