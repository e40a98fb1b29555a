package de.telnevia.confluence.gdpr.model;

public enum JobStatusTypeModel {

    /**
     * Job did not start yet
     */
    NOT_STARTED(0),

    /**
     * Job is in progress, is running
     */
    IN_PROGRESS(1),

    /**
     * Job was aborted
     */
    ABORTED(2),

    /**
     * Job is done
     */
    FINISHED(3);

    private final int statusCode;

    private JobStatusTypeModel(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getCode() {
        return this.statusCode;
    }

}
