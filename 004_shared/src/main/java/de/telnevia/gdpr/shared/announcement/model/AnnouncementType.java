package de.telnevia.gdpr.shared.announcement.model;

/**
 * Defines the various types of announcements in the system.
 */
public enum AnnouncementType {

    NEW("new"),

    CURRENT("current"),

    HISTORICAL("historical"),

    DRAFT("draft"),

    TRASH("trash");

    private final String type;

    /**
     * Private constructor to associate each enum constant with a string value.
     *
     * @param type The string representation of the announcement type.
     */
    AnnouncementType(String type) {
        this.type = type;
    }

    /**
     * Resolves a given string to its corresponding AnnouncementType.
     * If no match is found, defaults to {@code CURRENT}.
     *
     * @param type The string representation of the announcement type. Can be null.
     * @return The matching AnnouncementType or {@code CURRENT} if no match is found.
     */
    public static AnnouncementType fromString(String type) {
        for (AnnouncementType sharedType : AnnouncementType.values()) {
            if (sharedType.type.equalsIgnoreCase(type)) {
                return sharedType;
            }
        }
        return CURRENT; // Default fallback value.
    }

    /**
     * Gets the string representation of this announcement type.
     *
     * @return The string value of the announcement type.
     */
    public String getType() {
        return type;
    }
}
