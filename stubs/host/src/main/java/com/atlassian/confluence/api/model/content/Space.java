/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.content;

/** A search hit that is a space. */
public class Space {
    private final String key;

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
