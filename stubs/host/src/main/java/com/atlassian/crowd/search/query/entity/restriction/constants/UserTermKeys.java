/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>("name");
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");

    private UserTermKeys() {
    }
}
