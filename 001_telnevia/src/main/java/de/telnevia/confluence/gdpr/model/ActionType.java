/*
 * Lists the kinds of action, each with a lowercase text code used for lookup.
 */
package de.telnevia.confluence.gdpr.model;

public enum ActionType {
    NONE("none"), COMMENT("comment"),  TRASH("trash"),
    DELETE("delete"), NOTIFICATION("notification"),
    SECURITY("security");


    private String text;

    /**
     * The code is matched without regard to case, so "TRASH" gives TRASH. No match, null included,
     * throws IllegalArgumentException.
     */
    public static ActionType fromString(String text) {
        for (ActionType b : ActionType.values()) {
            if (b.text.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("No constant with text " + text + " found");
    }

    ActionType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
