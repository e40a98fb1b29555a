/*
 * Names the version states, each with a lowercase label, and fromString matches those labels
 * case-insensitively.
 */
package de.telnevia.gdpr.shared.general.model;

public enum GDPRVersionType {
    NEW("new"), CURRENT("current"), HISTORICAL("historical"), DRAFT("draft"), TRASH(
            "trash");

    private final String type;

    private GDPRVersionType(String type) {
        this.type = type;
    }

    public static GDPRVersionType fromString(String type) {
        for (GDPRVersionType sharedType : GDPRVersionType.values()) {
            if (sharedType.type.equalsIgnoreCase(type)) {
                return sharedType;
            }
        }
        // Unknown or null labels default to CURRENT, while GDPRExportExtension falls back to
        // UNDEFINED.
        return CURRENT;
    }

    public String getType() {
        return this.type;
    }
}
