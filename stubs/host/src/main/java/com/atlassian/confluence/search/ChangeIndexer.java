/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

/** The stand-in's searches read the store itself, so there is no index to bring up to date. */
public class ChangeIndexer {
    public void reIndexAllVersions(ContentEntityObject content) {
    }
}
