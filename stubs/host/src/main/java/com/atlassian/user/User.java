/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user;

import java.security.Principal;

public interface User extends Entity, Principal {
    String getFullName();

    String getEmail();
}
