/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

import standin.HostStore;

public class ContentPropertyManager {
    private final HostStore store;

    public ContentPropertyManager(HostStore store) {
        this.store = store;
    }

    public String getStringProperty(ContentEntityObject content, String key) {
        return store.contentProperties.get(content.getId() + ":" + key);
    }

    public void setStringProperty(ContentEntityObject content, String key, String value) {
        if (value == null) {
            store.contentProperties.remove(content.getId() + ":" + key);
        } else {
            store.contentProperties.put(content.getId() + ":" + key, value);
        }
    }
}
