/*
 * Spring component that exposes the general configuration by delegating to the injected manager,
 * with no caching or transformation of its own.
 */
package de.telnevia.gdpr.shared.general.service;

import de.telnevia.gdpr.shared.general.manager.IGDPRGeneralConfigManager;
import de.telnevia.gdpr.shared.general.model.GeneralConfigModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GDPRGeneralConfigService {

  private final IGDPRGeneralConfigManager generalConfigManager;

  @Autowired
  public GDPRGeneralConfigService(IGDPRGeneralConfigManager generalConfigManager) {
    this.generalConfigManager = generalConfigManager;
  }

  /**
   * Each call reaches the manager afresh, so the result reflects its current state.
   */
  public GeneralConfigModel getConfig() {
    return generalConfigManager.getGeneralConfig();
  }
}
