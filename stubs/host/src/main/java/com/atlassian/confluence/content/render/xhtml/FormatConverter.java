/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

/** The host's converter between storage and editor formats: in this host both are the storage text. */
public class FormatConverter {
    public String convertToEditorFormat(String storage, PageContext context) {
        return storage;
    }
}
