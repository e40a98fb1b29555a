/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.search;

public final class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor();

    private EntityDescriptor() {
    }

    public static EntityDescriptor user() {
        return USER;
    }
}
