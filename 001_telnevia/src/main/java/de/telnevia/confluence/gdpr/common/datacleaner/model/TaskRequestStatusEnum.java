/*
 * Lists the states of a task request, each with a fixed integer code that getCode returns and
 * getStatus maps back.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

public enum TaskRequestStatusEnum {
	UNDEFINED(-1), NOT_STARTED(0), IN_PROGRESS(1), ABORTED(2), FINISHED(3), FAILED(5);

	private final int statusCode;

	private TaskRequestStatusEnum(int code) {
		this.statusCode = code;
	}

	public int getCode() {
		return statusCode;
	}

	/**
	 * Any code without a match, such as 4 or -1, falls through to UNDEFINED. So getStatus(4)
	 * returns UNDEFINED, and -1 also reaches it through the final else.
	 */
	public static TaskRequestStatusEnum getStatus(int status) {
		if (status == 0) {
			return NOT_STARTED;
		} else if (status == 1) {
			return IN_PROGRESS;
		} else if (status == 2) {
			return ABORTED;
		} else if (status == 3) {
			return FINISHED;
		} else if (status == 5) {
			return FAILED;
		} else {
			return UNDEFINED;
		}
	}
}
