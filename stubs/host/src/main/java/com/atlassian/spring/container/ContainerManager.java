/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.spring.container;

import standin.Host;

public final class ContainerManager {
    private ContainerManager() {
    }

    /** The host's bean of this name. */
    public static Object getComponent(String name) {
        return Host.current().getHostContext().getBean(name);
    }
}
