/*
 * Fixed set of search modes, each tied to a lowercase string code, with a lookup from text back to
 * the constant.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.rule;

import org.apache.commons.lang3.StringUtils;

public enum RuleSearchType {

    REGEX("regex"),
    PLAIN("plain"),
    USER("user"),
    ANY_USER("any-user");

    private final String type;

    RuleSearchType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Compares the input against each code without regard to case, so "Regex" and "REGEX" both
     * give REGEX; null, empty or unknown input returns null instead of throwing.
     */
    public static RuleSearchType getValue(String value) {

        if (StringUtils.equalsIgnoreCase(value, "regex")) {
            return REGEX;
        } else if (StringUtils.equalsIgnoreCase(value, "plain")) {
            return PLAIN;
        } else if (StringUtils.equalsIgnoreCase(value, "user")) {
            return USER;
        } else if (StringUtils.equalsIgnoreCase(value, "any-user")) {
            return ANY_USER;
        } else {
            return null;
        }
    }


}
