/*
 * License states, each carrying a display label; PluginLicenseService returns and compares these
 * labels rather than the constants.
 */
package de.telnevia.gdpr.shared.general.model;

public enum PluginLicenseStatus {
    ACTIVE("Active"),
    TRIAL("Trial"),
    UNLICENSED("Unlicensed"),
    ACTIVE_EXPIRED("Active expired"),
    TRIAL_EXPIRED("Trial expired");

    private final String status;

    PluginLicenseStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
