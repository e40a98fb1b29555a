/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.concurrent.ConcurrentHashMap;

import standin.HostStore;

public class LabelManager {
    private final HostStore store;

    public LabelManager(HostStore store) {
        this.store = store;
    }

    public void addLabel(ContentEntityObject content, Label label) {
        store.labels.computeIfAbsent(content.getId(), id -> ConcurrentHashMap.newKeySet()).add(label.getName());
    }
}
