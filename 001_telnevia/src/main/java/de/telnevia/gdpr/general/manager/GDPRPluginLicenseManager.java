package de.telnevia.gdpr.general.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import de.telnevia.gdpr.shared.general.manager.IGDPRPluginLicenseManager;

import java.util.Date;

import org.springframework.stereotype.Component;

/***
 * Exemplary implementation of GDPR Plugin's {@link IGDPRPluginLicenseManager} interface {@code Confluence} implementation.
 */
@Component
public class GDPRPluginLicenseManager implements IGDPRPluginLicenseManager {

    // Confluence-specific declaration Begin
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    public GDPRPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    // Confluence-specific declaration end

    /***
     * Checks if the plugin license is defined.
     *
     * @return true if the license is defined, false otherwise
     */
    @Override
    public boolean isLicenseDefined() {
        // Implementation begin
        return pluginLicenseManager.getLicense().isDefined();
        // Implementation end
    }

    /***
     * Checks if the plugin license is an evaluation license.
     *
     * @return true if the license is an evaluation license, false otherwise
     */
    @Override
    public boolean isLicenseEvaluation() {
        // Implementation begin
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (license.isDefined()) {
            return license.get().isEvaluation();
        }
        return false;
        // Implementation end
    }

    /***
     * Retrieves the plugin license. Not provided by this implementation.
     *
     * @return always null
     */
    @Override
    public PluginLicense getLicense() {
        // Implementation begin
        return null;
        // Implementation end
    }

    /***
     * Retrieves the expiration date of the plugin license. Not provided by this implementation.
     *
     * @return always null
     */
    @Override
    public Date getExpireDate() {
        // Implementation begin
        return null;
        // Implementation end
    }

}
