/*
 * Template scope kinds, each tied to a lower-case string name.
 */
package de.telnevia.gdpr.shared.newDC.model.template;

public enum TemplateScopeType {
    UNDEFINE("undefine"), CQL("cql"), TRASH("trash");

    private final String type;

    TemplateScopeType(String type) {
        this.type = type;
    }

    /**
     * Matches the name without regard to case, so "CQL" gives CQL. Null or unknown text, such as
     * "space", falls back to UNDEFINE instead of throwing.
     */
    public static TemplateScopeType fromString(String type) {
        for (TemplateScopeType scopeType : values()) {
            if (scopeType.type.equalsIgnoreCase(type)) {
                return scopeType;
            }
        }
        return UNDEFINE;
    }
}
