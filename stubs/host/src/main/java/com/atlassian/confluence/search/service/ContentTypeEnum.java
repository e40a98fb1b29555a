/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"), BLOG("blogpost"), SPACE("space");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }
}
