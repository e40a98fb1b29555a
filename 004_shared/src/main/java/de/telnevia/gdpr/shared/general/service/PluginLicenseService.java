/*
 * Derives a license label from three manager answers (whether a license is defined, whether it is
 * an evaluation, and its expiry) and offers helpers built on that label.
 */
package de.telnevia.gdpr.shared.general.service;

import de.telnevia.gdpr.shared.general.manager.IGDPRPluginLicenseManager;
import de.telnevia.gdpr.shared.general.model.PluginLicenseStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PluginLicenseService {
    private final IGDPRPluginLicenseManager pluginLicenseManager;

    public PluginLicenseService(IGDPRPluginLicenseManager igdprPluginLicenseManager) {
        this.pluginLicenseManager = igdprPluginLicenseManager;
    }

    /**
     * An undefined license returns "Unlicensed" before evaluation or expiry are queried. Otherwise
     * expiry picks expired or current, and the evaluation flag picks the Trial or Active variant.
     */
    public String getPluginLicenseStatus() {
        if (!pluginLicenseManager.isLicenseDefined()) {
            return PluginLicenseStatus.UNLICENSED.getStatus();
        }

        boolean isTrial = pluginLicenseManager.isLicenseEvaluation();
        Date expireDate = pluginLicenseManager.getExpireDate();

        // A null expiry date counts as never expiring. An evaluation license whose date is already
        // past yields "Trial expired".
        if ((expireDate != null) && (expireDate.before(new Date()))) {
            return isTrial ? PluginLicenseStatus.TRIAL_EXPIRED.getStatus() : PluginLicenseStatus.ACTIVE_EXPIRED.getStatus();
        }

        return isTrial ? PluginLicenseStatus.TRIAL.getStatus() : PluginLicenseStatus.ACTIVE.getStatus();
    }

    /**
     * The status is recomputed on each comparison, up to three manager round trips. "Trial
     * expired" and "Active" both give false.
     */
    public boolean isCurrentLicenseTrialOrUnlicensedOrActiveExpired() {
        return getPluginLicenseStatus().equals(PluginLicenseStatus.TRIAL.getStatus()) || getPluginLicenseStatus().equals(PluginLicenseStatus.UNLICENSED.getStatus())
                                                                  || getPluginLicenseStatus().equals(PluginLicenseStatus.ACTIVE_EXPIRED.getStatus());
    }

    /**
     * Returns all five labels in declaration order, expired ones included.
     */
    public List<String> getAvailableLicenses() {
        return Arrays.stream(PluginLicenseStatus.class.getEnumConstants())
                .map(PluginLicenseStatus::getStatus)
                .collect(Collectors.toList());
    }
}
