/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;

import standin.HostStore;

public class SpaceManager {
    protected final HostStore store;

    public SpaceManager(HostStore store) {
        this.store = store;
    }

    public Space getSpace(String key) {
        return store.space(key);
    }

    public List<Space> getAllSpaces() {
        synchronized (store.spaces) {
            return new ArrayList<>(store.spaces.values());
        }
    }
}
