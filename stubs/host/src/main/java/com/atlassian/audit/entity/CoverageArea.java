/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.entity;

public enum CoverageArea {
    AUDIT_LOG, ECOSYSTEM, END_USER_ACTIVITY, GLOBAL_CONFIG_AND_ADMINISTRATION, LOCAL_CONFIG_AND_ADMINISTRATION, PERMISSIONS, SECURITY, USER_MANAGEMENT
}
