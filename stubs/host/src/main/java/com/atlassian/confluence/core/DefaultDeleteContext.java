/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

/** How content is deleted; the stand-in sends no notifications either way. */
public class DefaultDeleteContext {
    public static final DefaultDeleteContext SUPPRESS_NOTIFICATIONS = new DefaultDeleteContext();
}
