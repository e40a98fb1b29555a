/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {
    String getKey();

    Serializable[] getArguments();
}
