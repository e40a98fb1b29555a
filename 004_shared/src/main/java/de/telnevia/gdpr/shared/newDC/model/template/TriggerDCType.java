/*
 * Trigger kinds with lower-case names returned by getType; unlike TemplateScopeType, it has no
 * lookup from a string.
 */
package de.telnevia.gdpr.shared.newDC.model.template;

public enum TriggerDCType {
    MANUAL("manual"), EVENT("event"), SCHEDULER("scheduler");

    private final String type;

    TriggerDCType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
