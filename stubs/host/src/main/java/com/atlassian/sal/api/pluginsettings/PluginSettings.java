/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;

public class PluginSettings {
    private final Map<String, Object> values;
    private final String prefix;

    public PluginSettings(Map<String, Object> values, String prefix) {
        this.values = values;
        this.prefix = prefix;
    }

    public Object get(String key) {
        return values.get(prefix + key);
    }

    /**
     * Stores any type; SAL takes only String, List, Map or Properties.
     */
    public Object put(String key, Object value) {
        return value == null ? values.remove(prefix + key) : values.put(prefix + key, value);
    }

    public Object remove(String key) {
        return values.remove(prefix + key);
    }
}
