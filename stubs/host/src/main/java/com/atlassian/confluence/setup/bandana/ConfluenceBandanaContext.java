/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext((String) null);

    private final String key;

    public ConfluenceBandanaContext(String key) {
        this.key = key;
    }

    public String getContextKey() {
        return key == null ? "_GLOBAL_" : key;
    }
}
