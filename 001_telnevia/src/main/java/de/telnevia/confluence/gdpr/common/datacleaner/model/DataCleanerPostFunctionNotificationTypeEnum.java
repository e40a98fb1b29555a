/*
 * Lists the notification kinds, each tied to the lowercase text kept for it.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

public enum DataCleanerPostFunctionNotificationTypeEnum
{
    COMMENT("comment"),
    LABEL("label"),
    /**
     * The text here differs from the constant name, so matching by text must use "notification",
     * not "email".
     */
    EMAIL("notification"),
    CUSTOM_ANONYMIZER("custom-anonymizer");
    
    private String type;
    
    DataCleanerPostFunctionNotificationTypeEnum(final String type)
    {
        this.type = type;
    }
    
    public String getType()
    {
        return type;
    }
}
