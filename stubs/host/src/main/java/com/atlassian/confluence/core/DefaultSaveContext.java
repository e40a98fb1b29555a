/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static final DefaultSaveContext DEFAULT = new DefaultSaveContext();
}
