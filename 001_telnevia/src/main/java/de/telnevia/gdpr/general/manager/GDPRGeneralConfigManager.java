package de.telnevia.gdpr.general.manager;

import de.telnevia.gdpr.general.GlobalConstants;
import de.telnevia.gdpr.shared.general.manager.IGDPRGeneralConfigManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRPluginManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRSettingsManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GeneralConfigModel;
import de.telnevia.gdpr.shared.general.service.PluginLicenseService;

import java.util.TimeZone;

import org.springframework.stereotype.Component;

/***
 * The GDPRGeneralConfigManager is responsible for managing the general configuration settings.
 * It interacts with various plugin services and managers to fetch and manage the necessary data
 * for the GDPR General Configuration settings.
 */
@Component
public class GDPRGeneralConfigManager implements IGDPRGeneralConfigManager {

    // Confluence-specific declaration Begin
    private final PluginLicenseService pluginLicenseService;
    private final IGDPRPluginManager pluginManager;
    private final IGDPRUserManager userManager;
    private final IGDPRSettingsManager gdprSettingsManager;

    public GDPRGeneralConfigManager(PluginLicenseService pluginLicenseService,
                                    IGDPRPluginManager pluginManager,
                                    IGDPRUserManager userManager,
                                    IGDPRSettingsManager gdprSettingsManager) {
        this.pluginLicenseService = pluginLicenseService;
        this.pluginManager = pluginManager;
        this.userManager = userManager;
        this.gdprSettingsManager = gdprSettingsManager;
    }
    // Confluence-specific declaration end


    /***
     * Retrieves the general configuration settings for the GDPR module.
     *
     * @return GeneralConfigModel The general configuration settings.
     */
    @Override
    public GeneralConfigModel getGeneralConfig() {

        // Confluence-specific implementation Begin
        return GeneralConfigModel.builder()
                .serverType(GlobalConstants.SERVER_TYPE)
                .serverTimeZone(TimeZone.getDefault().getID())
                .serverTimeOffset(this.getServerTimeOffset())
                .licenseStatus(pluginLicenseService.getPluginLicenseStatus())
                .isAmplitudeEnabled(gdprSettingsManager.getTrackAmplitudeStatistics())
                .pluginVersion(pluginManager.getPluginVersion())
                .userAccountId(userManager.getLoggedUser().getUserKey())
                .availableLicenses(pluginLicenseService.getAvailableLicenses())
                .build();
        // Confluence-specific implementation end

    }
}
