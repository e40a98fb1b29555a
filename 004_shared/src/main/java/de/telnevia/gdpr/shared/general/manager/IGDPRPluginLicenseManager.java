/*
 * Contract for inspecting the plugin license: whether it exists, whether it is an evaluation, and
 * when it expires.
 */
package de.telnevia.gdpr.shared.general.manager;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Date;

public interface IGDPRPluginLicenseManager
{
    boolean isLicenseDefined();
    
    boolean isLicenseEvaluation();
    
    PluginLicense getLicense();
    
    Date getExpireDate();
}
