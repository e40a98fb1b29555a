/*
 * Lists template kinds, each carrying a string equal to its constant name, and maps free text back
 * to a constant.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.template;

import org.apache.commons.lang3.StringUtils;

public enum TemplateTypeEnum {
    UNDEFINED("UNDEFINED"),
    CUSTOM_TEMPLATE("CUSTOM_TEMPLATE"),
    USER_ANONYMIZATION_TEMPLATE("USER_ANONYMIZATION_TEMPLATE"),
    CONTENT_ANONYMIZATION_TEMPLATE("CONTENT_ANONYMIZATION_TEMPLATE");

    private final String type;

    public String getType() {
        return type;
    }

    TemplateTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Checks the three concrete kinds in turn, ignoring case: "custom_template" returns
     * CUSTOM_TEMPLATE. Null, "UNDEFINED" or any other text falls through to UNDEFINED.
     */
    public static TemplateTypeEnum getType(String type) {
        if (StringUtils.equalsIgnoreCase(type, CUSTOM_TEMPLATE.type)) {
            return CUSTOM_TEMPLATE;
        }
        if (StringUtils.equalsIgnoreCase(type, USER_ANONYMIZATION_TEMPLATE.type)) {
            return USER_ANONYMIZATION_TEMPLATE;
        }
        if (StringUtils.equalsIgnoreCase(type, CONTENT_ANONYMIZATION_TEMPLATE.type)) {
            return CONTENT_ANONYMIZATION_TEMPLATE;
        }
        return UNDEFINED;
    }
}
