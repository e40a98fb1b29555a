/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

public class RichTextMacroBody {
    private final String storage;

    private RichTextMacroBody(String storage) {
        this.storage = storage;
    }

    public static RichTextMacroBody withStorage(Streamable storage) {
        StringWriter writer = new StringWriter();
        try {
            storage.writeTo(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new RichTextMacroBody(writer.toString());
    }

    public String getBodyStorage() {
        return storage;
    }
}
