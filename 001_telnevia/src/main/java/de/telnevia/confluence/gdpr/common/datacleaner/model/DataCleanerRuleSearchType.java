/*
 * Lists the search kinds with their text form and turns stored text back into a constant.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import org.apache.commons.lang3.StringUtils;

public enum DataCleanerRuleSearchType
{
    REGEX("regex"),
    PLAIN("plain"),
    USER("user"),
    ANY_USER("any-user");

    private final String type;

    DataCleanerRuleSearchType(final String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Compares case-insensitively against literals that repeat each constant's text, so "Any-User"
     * gives ANY_USER. Null or unmatched input returns null, which callers must check. Changing a
     * constant's text also needs the matching literal changed here.
     */
    public static DataCleanerRuleSearchType getValue(String value)
    {
        if (StringUtils.equalsIgnoreCase(value, "regex"))
        {
            return REGEX;
        } else if (StringUtils.equalsIgnoreCase(value, "plain"))
        {
            return PLAIN;
        } else if (StringUtils.equalsIgnoreCase(value, "user"))
        {
            return USER;
        } else if (StringUtils.equalsIgnoreCase(value, "any-user"))
        {
            return ANY_USER;
        }

        return null;
    }
}
