/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    /**
     * The outcome is kept only as text, without the RunOutcome getter of the scheduler library.
     */
    private final String status;
    private final String message;

    private JobRunnerResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return success(null);
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse("SUCCESSFUL", message);
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse("ABORTED", message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse("FAILED", message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return failed(cause.toString());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + (message == null ? "" : ": " + message);
    }
}
