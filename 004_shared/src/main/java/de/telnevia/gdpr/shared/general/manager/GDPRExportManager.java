package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;

import java.io.File;
import java.util.List;

/**
 * Manager for exporting GDPR-related data.
 */
public interface GDPRExportManager {

    /**
     * Exports a list of objects to a file and returns the generated file.
     *
     * @param data The list of objects to export.
     * @param type The type of data to export.
     * @param <T>  The generic type of the objects in the list.
     * @return A {@link File} representing the exported file.
     */
    public <T> File export(List<T> data, String type);

    /**
     * Checks if a specific export configuration is applicable for the given data type.
     *
     * @param exportExtension The {@link GDPRExportExtension} to check for applicability.
     * @param exportType      The type of data.
     * @return {@code true} if the export configuration is applicable; {@code false} otherwise.
     */
    public boolean isApplicable(GDPRExportExtension exportExtension, GDPRExportType exportType);

    /**
     * Enum representing the types of GDPR-related data that can be exported.
     */
    public static enum GDPRExportType {
        /**
         * Exports related to announcements data.
         */
        ANNOUNCEMENT,

        DC
    }
}
