/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    default void onStop() {
    }
}
