/*
 * Ways a task can start, with int codes 0 to 2 that equal each constant's ordinal.
 */
package de.telnevia.gdpr.shared.newDC.model.task;

public enum TaskDCType {
    MANUAL(0), EVENT(1), SCHEDULER(2);

    private final int code;

    TaskDCType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
