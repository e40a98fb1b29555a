/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

public class SpaceDescription extends ContentEntityObject {
    private Space space;

    @Override
    public String getType() {
        return "spacedesc";
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }
}
