/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.opensymphony.module.propertyset;

import java.util.Map;

/** A user's stored properties (HostStore.userProperties). */
public class PropertySet {
    private final Map<String, String> values;

    public PropertySet(Map<String, String> values) {
        this.values = values;
    }

    public boolean exists(String key) {
        return values.containsKey(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, String.valueOf(value));
    }
}
