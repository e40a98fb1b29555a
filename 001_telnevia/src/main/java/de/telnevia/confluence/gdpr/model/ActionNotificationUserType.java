/*
 * Lists the kinds of recipients for an action notification, each paired with a lowercase text
 * code.
 */
package de.telnevia.confluence.gdpr.model;

public enum ActionNotificationUserType {
    CREATOR("creator"), LAST_MODIFIER("modifier"),
    WATCHERS("watchers"), SPACE_LEAD("space-lead"),
    EXTERNAL_EMAILS("external-emails");

    private String text;

    /**
     * Codes are compared without regard to case, so "Space-Lead" yields SPACE_LEAD. Unknown text,
     * and null, fall through the loop and throw IllegalArgumentException.
     */
    public static ActionNotificationUserType fromString(String text) {
        for (ActionNotificationUserType b : ActionNotificationUserType.values()) {
            if (b.text.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("No constant with text " + text + " found");
    }

    ActionNotificationUserType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
