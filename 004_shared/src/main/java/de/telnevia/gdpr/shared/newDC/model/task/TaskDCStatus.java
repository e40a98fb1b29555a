/*
 * Task states with fixed int codes; no constant uses 4, so FAILED has code 5 while its ordinal()
 * is 4.
 */
package de.telnevia.gdpr.shared.newDC.model.task;

public enum TaskDCStatus {
    NOT_STARTED(0), IN_PROGRESS(1), ABORTED(2), FINISHED(3), FAILED(5);

    private final int code;

    TaskDCStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
