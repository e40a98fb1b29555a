/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException() {
    }

    public EntityException(String message) {
        super(message);
    }

    public EntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
