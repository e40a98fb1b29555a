/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.Plugin;
import org.osgi.framework.Bundle;

public interface OsgiPlugin extends Plugin {
    Bundle getBundle();
}
