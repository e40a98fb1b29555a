/*
 * Holds one job's progress: an int status code, a message, an optional name and an untyped
 * parameter map, all freely settable. The status starts at the NOT_STARTED code (0) from
 * JobStatusTypeModel. setCurrentStatus accepts any int, not only that enum's codes 0 to 3.
 */
package de.telnevia.confluence.gdpr.model;

import java.util.Map;

public class JobStatusModel {

    private int				 currentStatus	= JobStatusTypeModel.NOT_STARTED.getCode();
    private String			 jobName;
    private String			 message;
    private Map             params;

    /**
     * Leaves jobName null until setJobName is called; the map reference is stored as given, not
     * copied.
     */
    public JobStatusModel(Map params) {
        this.params = params;
    }

    public JobStatusModel(String jobName, Map params) {
        this.jobName = jobName;
        this.params = params;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public String getJobName() {
        return jobName;
    }

    public String getMessage() {
        return message;
    }

    public Map getParams() {
        return params;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
