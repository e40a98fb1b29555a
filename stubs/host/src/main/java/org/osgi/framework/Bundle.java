/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package org.osgi.framework;

import java.util.Enumeration;

public interface Bundle {
    Enumeration<String> getEntryPaths(String path);
}
