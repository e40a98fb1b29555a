/*
 * Contract for streaming an export to an OutputStream. Calls go in order: init, then flush for
 * each object, then close. init returns a manager so calls can be chained.
 */
package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;

import java.io.OutputStream;

public interface IGDPRStreamExportManager {
    IGDPRStreamExportManager init(String fileName, OutputStream outputStream);
    void flush(Object object);
    boolean isApplicable(GDPRExportExtension extension, GDPRExportType type);
    void close();
    
}
