/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

public class JobDetails {
    private final JobId jobId;

    public JobDetails(JobId jobId) {
        this.jobId = jobId;
    }

    public JobId getJobId() {
        return jobId;
    }
}
