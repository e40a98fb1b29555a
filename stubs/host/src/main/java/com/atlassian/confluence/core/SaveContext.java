/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

public interface SaveContext {
    /** Whether the save makes the current user the content's last modifier. */
    boolean isUpdateLastModifier();
}
