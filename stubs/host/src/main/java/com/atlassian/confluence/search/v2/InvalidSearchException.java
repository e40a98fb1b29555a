/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
    public InvalidSearchException(String message) {
        super(message);
    }
}
