/*
 * Maps export file types to enum constants. Jackson reads them through a case-insensitive match on
 * the suffix, and getExtension returns the suffix with a dot for output.
 */
package de.telnevia.gdpr.shared.general.model;

import org.codehaus.jackson.annotate.JsonCreator;

public enum GDPRExportExtension {

    EXEL("xlsx"), CSV("csv"), JSON("json"), UNDEFINED("undefined");
    private final String extension;

    private GDPRExportExtension(String name) {
        this.extension = name;
    }

    @JsonCreator
    public static GDPRExportExtension fromString(String name) {
        for (GDPRExportExtension type : GDPRExportExtension.values()) {
            if (type.extension.equalsIgnoreCase(name)) {
                return type;
            }
        }
        // Unmatched or null names fall back to UNDEFINED instead of throwing.
        return UNDEFINED;
    }

    public String getExtension() {
        // Prepends the dot, so CSV yields ".csv".
        return '.' + this.extension;
    }
}
