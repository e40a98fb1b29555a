/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2;

import java.util.Comparator;

/** An order of results; the host's search manager sorts with its comparator. */
public interface SearchSort {
    enum Order {
        ASCENDING, DESCENDING
    }

    Comparator<Object> comparator();
}
