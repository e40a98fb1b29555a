/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

/** An action whose "json" result is the bean it gives. */
public interface Beanable {
    Object getBean();
}
