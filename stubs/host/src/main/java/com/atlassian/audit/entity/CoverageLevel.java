/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.entity;

public enum CoverageLevel {
    OFF, BASE, ADVANCED, FULL
}
