/*
 * Export manager for condition lists: the generic export entry point casts its models to
 * conditions and hands them to exportConditions, and the generic applicability check accepts only
 * the DC_CONDITIONS type with an extension the implementation supports.
 */
package de.telnevia.gdpr.shared.newDC.service.template.condition.export;

import de.telnevia.gdpr.shared.general.manager.IGDPRExportManager;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public interface ConditionDCExportManager extends IGDPRExportManager {
  File exportConditions(List<ConditionDCModel> conditions, String fileName);

  boolean isApplicable(GDPRExportExtension extension);

  @Override
  default <T> File export(List<T> models, String fileName) {
    // Each element is cast; an element of another type throws ClassCastException before any file
    // is written.
    List<ConditionDCModel> conditions = models.stream()
            .map(path -> (ConditionDCModel) path)
            .collect(Collectors.toList());
    return exportConditions(conditions, fileName);
  }

  @Override
  default boolean isApplicable(GDPRExportExtension extension, GDPRExportType type) {
    return GDPRExportType.DC_CONDITIONS.equals(type) && isApplicable(extension);
  }
}
