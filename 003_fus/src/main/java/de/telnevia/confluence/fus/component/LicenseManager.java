package de.telnevia.confluence.fus.component;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    private final String hostBaseUrl;

    @Autowired
    public LicenseManager(PluginLicenseManager pluginLicenseManager, @ComponentImport ApplicationProperties applicationProperties) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.hostBaseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }

    /**
     * Check if license is valid or the base URL belongs to the vendor's domains
     */
    public boolean isLicenseValid() {
        // Check local plugin license
        if (pluginLicenseManager.getLicense().isDefined() && ((PluginLicense) pluginLicenseManager.getLicense().get()).isValid())
            return true;

        // Check baseURL starts with "http://localhost" or is an https URL ending with the vendor's domain
        return isBaseUrlBelongsToTelnevia(hostBaseUrl);
    }

    public boolean isBaseUrlBelongsToTelnevia(String baseUrl) {
        return baseUrl != null && (baseUrl.startsWith("http://localhost") || (baseUrl.startsWith("https://") && baseUrl.endsWith(".vendor.example")));
    }
}
