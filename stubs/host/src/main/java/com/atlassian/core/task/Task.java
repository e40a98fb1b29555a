/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
