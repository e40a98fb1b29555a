/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();

    boolean isEvaluation();
}
