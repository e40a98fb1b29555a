/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
