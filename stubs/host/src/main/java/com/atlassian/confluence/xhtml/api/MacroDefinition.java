/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Map;
import java.util.Optional;

/** A structured macro of a storage body: its name, parameters, body and id. */
public class MacroDefinition {
    private final String name;
    private final MacroId macroId;
    private Map<String, String> parameters;
    private Map<String, Object> typedParameters;
    private String storageBody;

    /** Typed parameters hold what the storage holds: a UserResourceIdentifier (or a list of them) for ri:user, else the text. */
    public MacroDefinition(String name, Map<String, String> parameters, Map<String, Object> typedParameters, String storageBody, MacroId macroId) {
        this.name = name;
        this.parameters = parameters;
        this.typedParameters = typedParameters;
        this.storageBody = storageBody;
        this.macroId = macroId;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getTypedParameters() {
        return typedParameters;
    }

    public void setTypedParameters(Map<String, Object> typedParameters) {
        this.typedParameters = typedParameters;
    }

    public String getStorageBodyText() {
        return storageBody;
    }

    /** The body as the storage holds it (the text of a plain-text body). */
    public String getBodyText() {
        return storageBody;
    }

    public void setBody(RichTextMacroBody body) {
        this.storageBody = body.getBodyStorage();
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId);
    }
}
