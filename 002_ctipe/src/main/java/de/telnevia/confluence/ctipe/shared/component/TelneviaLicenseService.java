/*
 * Decides whether the app counts as licensed. A specific plugin module must be enabled. After
 * that, either a defined and valid app license or a base URL that passes
 * isBaseUrlBelongsToTelnevia is enough. The canonical base URL is read once, when the service is
 * constructed.
 */
package de.telnevia.confluence.ctipe.shared.component;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelneviaLicenseService {

	private final PluginLicenseManager pluginLicenseManager;
	private final PluginAccessor pluginAccessor;

	private final String hostBaseUrl;


	@Autowired
	public TelneviaLicenseService(@ComponentImport PluginLicenseManager pluginLicenseManager,
								 @ComponentImport PluginAccessor pluginAccessor,
								 @ComponentImport ApplicationProperties applicationProperties) {
		this.pluginLicenseManager = pluginLicenseManager;
		this.pluginAccessor = pluginAccessor;
		this.hostBaseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
	}


	public boolean isLicenseValid() {
		// While the named module is disabled the answer is false, whatever the license says.
		if (!pluginAccessor.isPluginModuleEnabled("de.telnevia.inline-table-editing:invalidate-license-check")) {
			return false;
		}
		return (pluginLicenseManager.getLicense().isDefined() && pluginLicenseManager.getLicense().get().isValid()) || isBaseUrlBelongsToTelnevia(hostBaseUrl);
	}

	/**
	 * Accepts a URL beginning with an HTTP localhost prefix, or an HTTPS URL ending in one fixed
	 * domain suffix; null is rejected.
	 */
	public boolean isBaseUrlBelongsToTelnevia(String baseUrl) {
		return baseUrl != null && (baseUrl.startsWith("http://localhost") || (baseUrl.startsWith("https://") && baseUrl.endsWith(".plugin-vendor.example")));
	}
}
