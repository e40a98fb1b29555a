/*
 * Contract for writing a list of records to a file. isApplicable lets callers choose an
 * implementation by extension and export type.
 */
package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;

import java.io.File;
import java.util.List;

public interface IGDPRExportManager
{    
    <T> File export(List<T> data, String fileName);
    
    boolean isApplicable(GDPRExportExtension extension, GDPRExportType type);
}
