/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.usersettings;

import com.atlassian.sal.api.user.UserKey;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import standin.HostStore;

/** Settings per user, kept with the user's properties. */
public class UserSettingsService {
    private final HostStore store;

    public UserSettingsService(HostStore store) {
        this.store = store;
    }

    private Map<String, String> properties(UserKey userKey) {
        return store.userProperties.computeIfAbsent(store.user(userKey).getName(), name -> new ConcurrentHashMap<>());
    }

    public UserSettings getUserSettings(UserKey userKey) {
        return new UserSettings(new HashMap<>(properties(userKey)));
    }

    public void updateUserSettings(UserKey userKey, Function<UserSettings.Builder, UserSettings> update) {
        Map<String, String> properties = properties(userKey);
        properties.putAll(update.apply(new UserSettings.Builder(properties)).values);
    }
}
