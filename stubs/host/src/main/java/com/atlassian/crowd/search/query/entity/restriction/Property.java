/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search.query.entity.restriction;

public class Property<T> {
    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }
}
