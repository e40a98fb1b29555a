/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Writer;

public interface Streamable {
    void writeTo(Writer writer) throws IOException;
}
