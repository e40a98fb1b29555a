/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.xwork;

public enum HttpMethod {
    GET
}
