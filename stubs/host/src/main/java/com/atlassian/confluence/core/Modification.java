/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

/** A change made to content as it is saved as a new version. */
public interface Modification<T> {
    void modify(T content);
}
