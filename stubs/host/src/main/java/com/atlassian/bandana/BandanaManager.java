/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.bandana;

import standin.HostStore;

public class BandanaManager {
    private final HostStore store;

    public BandanaManager(HostStore store) {
        this.store = store;
    }

    public Object getValue(BandanaContext context, String key) {
        return store.bandana.get(context.getContextKey() + "\u0000" + key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        String storeKey = context.getContextKey() + "\u0000" + key;
        if (value == null) {
            store.bandana.remove(storeKey);
        } else {
            store.bandana.put(storeKey, value);
        }
    }

    public void removeValue(BandanaContext context, String key) {
        setValue(context, key, null);
    }
}
