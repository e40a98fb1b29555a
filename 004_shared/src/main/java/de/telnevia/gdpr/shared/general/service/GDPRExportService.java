/*
 * Export entry point: it picks a manager from the injected set that accepts the requested
 * extension and type, then hands it the models and a timestamped file name. getExportExtension
 * turns a name into an extension and rejects UNDEFINED with GDPRNotFoundException, so a caller can
 * validate input before calling export.
 */
package de.telnevia.gdpr.shared.general.service;

import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRExportManager;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GDPRExportService {

  private final Set<IGDPRExportManager> exportManagers;

  @Autowired
  public GDPRExportService(Set<IGDPRExportManager> exportManagers) {
    this.exportManagers = exportManagers;
  }

  public <T> File export(GDPRExportType type, GDPRExportExtension extension, List<T> models) {
    // If several managers match, findAny leaves unspecified which one is used. When none match,
    // the exception is thrown before a file name is generated, because the receiver is evaluated
    // before the arguments.
    return exportManagers.stream()
            .filter(manager -> manager.isApplicable(extension, type))
            .findAny()
            .orElseThrow(() -> new GDPRNotFoundException("Export manager not found"))
            .export(models, generateExportFileName());
  }

  public GDPRExportExtension getExportExtension(String extensionName) {
    GDPRExportExtension extension = GDPRExportExtension.fromString(extensionName);
    if (GDPRExportExtension.UNDEFINED.equals(extension)) {
      throw new GDPRNotFoundException(String.format("Undefined file extension, %s", extensionName));
    }
    return extension;
  }

  /**
   * Generate export filename.
   * Pattern: export-dd.MM.yyyy-HH.mm.ss
   */
  private String generateExportFileName() {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Names have
    // one-second resolution and use the JVM default time zone.
    DateFormat df = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
    Date today = Calendar.getInstance().getTime();
    String reportDate = df.format(today);
    return "export-" + reportDate;
  }
}
