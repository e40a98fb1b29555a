/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.setup;

/** The version of the host this stand-in acts as. */
public final class BuildInformation {
    public static final BuildInformation INSTANCE = new BuildInformation();

    private BuildInformation() {
    }

    public String getVersionNumber() {
        return "8.5.0";
    }
}
