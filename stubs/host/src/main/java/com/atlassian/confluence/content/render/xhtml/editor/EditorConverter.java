/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml.editor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

/** The host's editor-to-storage converter: in this host the editor format is the storage text. */
public class EditorConverter {
    public String convert(String editorFormat, ConversionContext context) throws XhtmlException {
        return editorFormat;
    }
}
