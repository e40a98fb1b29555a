/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.usersettings;

import com.atlassian.upm.api.util.Option;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserSettings {
    final Map<String, String> values;

    UserSettings(Map<String, String> values) {
        this.values = values;
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    /**
     * Parses any stored text, so a non-boolean value gives some(false) here, where SAL gives none.
     */
    public Option<Boolean> getBoolean(String key) {
        return values.containsKey(key) ? Option.some(Boolean.parseBoolean(values.get(key))) : Option.none();
    }

    public static class Builder {
        private final Map<String, String> values;

        Builder(Map<String, String> values) {
            this.values = new HashMap<>(values);
        }

        public Builder put(String key, boolean value) {
            values.put(key, String.valueOf(value));
            return this;
        }

        public UserSettings build() {
            return new UserSettings(values);
        }
    }
}
