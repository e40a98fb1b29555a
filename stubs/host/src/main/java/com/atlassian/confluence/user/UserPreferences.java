/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Optional;

/** A user's preferences, kept in the user's property set. */
public class UserPreferences {
    private final PropertySet propertySet;

    public UserPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    public Optional<Boolean> getBoolean(String key) {
        return propertySet.exists(key) ? Optional.of(propertySet.getBoolean(key)) : Optional.empty();
    }

    public void setBoolean(String key, boolean value) {
        propertySet.setBoolean(key, value);
    }
}
