/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Map;
import java.util.Optional;

/** A structured macro of a storage body: its name, parameters, body and id. */
public class MacroDefinition {
    private final String name;
    private final Map<String, String> parameters;
    private final MacroId macroId;
    private String storageBody;

    public MacroDefinition(String name, Map<String, String> parameters, String storageBody, MacroId macroId) {
        this.name = name;
        this.parameters = parameters;
        this.storageBody = storageBody;
        this.macroId = macroId;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getStorageBodyText() {
        return storageBody;
    }

    public void setBody(RichTextMacroBody body) {
        this.storageBody = body.getBodyStorage();
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId);
    }
}
