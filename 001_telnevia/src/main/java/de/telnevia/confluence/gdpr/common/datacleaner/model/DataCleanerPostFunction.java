/*
 * Lists post-function kinds, each paired with a lowercase hyphenated key that getType returns.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

public enum DataCleanerPostFunction {
    ADD_LABEL("add-label"),
    ADD_COMMENT("add-comment"),
    NOTIFICATION("notification"),
    PRINT_LOG("print-log");

    private String type;

    DataCleanerPostFunction(final String type) {
        this.type = type;
    }

    public String getType() { return this.type;}
}
