/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

public final class Streamables {
    private Streamables() {
    }

    public static Streamable from(String text) {
        return writer -> writer.write(text);
    }
}
