/*
 * Loads the configured group name into the data map for the configuration view and always returns
 * success.
 */
package de.telnevia.confluence.fus.action;

import de.telnevia.confluence.fus.component.manager.ConfigurationManager;
import de.telnevia.confluence.fus.util.SudoAccessUtils;

import org.apache.commons.lang3.StringUtils;

public class SudoConfigurationAction extends AbstractSudoAction {

    private SudoAccessUtils sudoAccessUtils;
    private ConfigurationManager configurationManager;

    @Override
    public String execute() throws Exception {
        // Blank covers null and whitespace-only values, so an unset group or one of only spaces is
        // shown as an empty string.
        String fusgroup = StringUtils.isBlank(configurationManager.getFusGroup()) ? "" : configurationManager.getFusGroup();
        this.data.put("fusgroup", fusgroup);

        return "success";
    }

    public void setSudoAccessUtils(SudoAccessUtils sudoAccessUtils) {
        this.sudoAccessUtils = sudoAccessUtils;
    }

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }
}
