/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.HostStore;

/** The profile fields of users (phone, position ...), grouped as on the profile page. */
public class UserDetailsManager {
    private static final Map<String, List<String>> PROFILE = Map.of("personal", List.of("phone", "im", "website"),
            "business", List.of("position", "department", "location"));

    private final HostStore store;

    public UserDetailsManager(HostStore store) {
        this.store = store;
    }

    public List<String> getProfileGroups() {
        return List.of("personal", "business");
    }

    public List<String> getProfileKeys(String group) {
        return PROFILE.getOrDefault(group, List.of());
    }

    public String getStringProperty(User user, String key) {
        return store.userProperties.getOrDefault(user.getName(), Map.of()).get(key);
    }

    public void setStringProperty(User user, String key, String value) {
        store.userProperties.computeIfAbsent(user.getName(), n -> new ConcurrentHashMap<>()).put(key, value);
    }
}
