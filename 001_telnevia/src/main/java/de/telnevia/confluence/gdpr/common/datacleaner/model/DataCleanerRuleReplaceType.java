/*
 * Lists the replacement kinds, each tied to the text kept for it; no lookup from text back to a
 * constant exists.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

public enum DataCleanerRuleReplaceType
{
    NONE("none"),
    EMPTY_STRING("empty-string"),
    PLAIN_TEXT("plain-text"),
    SYMBOL("symbol"),
    SYMBOL_RESPECT_STRING("symbol-respect-string"),
    USER("user");
    
    private String type;
    
    DataCleanerRuleReplaceType(final String type)
    {
        this.type = type;
    }
    
    public String getType()
    {
        return type;
    }

}
