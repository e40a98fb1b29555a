/*
 * Fixed set of replacement modes, each carrying a lowercase, hyphenated string code that getType
 * returns.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.rule;

public enum RuleReplaceType {

    NONE("none"),
    EMPTY_STRING("empty-string"),
    PLAIN_TEXT("plain-text"),
    SYMBOL("symbol"),
    SYMBOL_RESPECT_STRING("symbol-respect-string"),
    USER("user");

    /**
     * Set only by the constructor.
     */
    private String type;


    RuleReplaceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
