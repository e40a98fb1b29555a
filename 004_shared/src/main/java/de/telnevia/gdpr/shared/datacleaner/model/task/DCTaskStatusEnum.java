package de.telnevia.gdpr.shared.datacleaner.model.task;

/**
 * This enum can be considered as a structure to claim information about current processing routines or 
 * the processing chain in generals. Here predefined statuses can be found
 */
public enum DCTaskStatusEnum {
	
	UNDEFINED(-1, "UNDEFINED"),
	
	NOT_STARTED(0, "NOT_STARTED"),
    IN_PROGRESS(1, "IN_PROGRESS"),
    CANCELLED(2, "CANCELLED"),
    FINISHED(3, "FINISHED"),
    FAILED(5, "FAILED");
	
	private final int statusCode;
    private final String statusName;

    DCTaskStatusEnum(int statusCode, String statusName) {
        this.statusCode = statusCode;
        this.statusName = statusName;
    }

    public int getCode() {
        return this.statusCode;
    }

    public String getName() {
        return this.statusName;
    }

    public static DCTaskStatusEnum getStatus(int code) {
        if (code == 0) {
            return NOT_STARTED;
        } else if (code == 1) {
            return IN_PROGRESS;
        } else if (code == 2) {
            return CANCELLED;
        } else if (code == 3) {
            return FINISHED;
        } else if (code == 5) {
            return FAILED;
        }

        return UNDEFINED;
    }
    
   
}
