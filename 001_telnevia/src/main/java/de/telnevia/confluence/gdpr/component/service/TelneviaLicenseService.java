package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelneviaLicenseService {
	
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    private final String hostBaseUrl;
    
    @Autowired
    public TelneviaLicenseService(PluginLicenseManager pluginLicenseManager, @ComponentImport ApplicationProperties applicationProperties) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.hostBaseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }
    
    /**
     * Checks plugin license:
     * 		If license is set and valid - return true
     * 		Otherwise check base URL:
     * 			If it belongs to the vendor's own hosts return true
     * 			else return false
	 */
    public boolean isLicenseValid() {
        if (pluginLicenseManager.getLicense().isDefined() && ((PluginLicense) this.pluginLicenseManager.getLicense().get()).isValid()) {
            return true;
        }
        return isBaseUrlBelongsToTelnevia(hostBaseUrl);
    }
    
    /**
     * Check that host is localhost or one of the vendor's own hosts
     * */
    public boolean isBaseUrlBelongsToTelnevia(String baseUrl) {
        if (baseUrl == null)
            return false;
        
        return baseUrl.startsWith("http://localhost") || baseUrl.startsWith("https://") && baseUrl.endsWith(".vendor.example");
    }
}
