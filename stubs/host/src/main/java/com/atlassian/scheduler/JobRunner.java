/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
