/*
 * Maps notification text to a constant. fromString ignores case, so "EMAIL" yields EMAIL, while
 * unknown text or null throws IllegalArgumentException.
 */
package de.telnevia.confluence.gdpr.model;

public enum NotificationType {
    EMAIL("email"), LOGGING("logging");

    private String text;

    public static NotificationType fromString(String text) {
        for (NotificationType b : NotificationType.values()) {
            if (b.text.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("No constant with text " + text + " found");
    }

    NotificationType(String text) {
        this.text = text;
    }
}
