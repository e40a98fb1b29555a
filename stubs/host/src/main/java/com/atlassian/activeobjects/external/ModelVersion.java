/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.activeobjects.external;

public final class ModelVersion {
    private final String version;

    private ModelVersion(String version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version);
    }

    @Override
    public String toString() {
        return version;
    }
}
