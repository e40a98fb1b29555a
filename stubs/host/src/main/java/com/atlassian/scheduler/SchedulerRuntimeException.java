/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler;

public class SchedulerRuntimeException extends RuntimeException {
    public SchedulerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
