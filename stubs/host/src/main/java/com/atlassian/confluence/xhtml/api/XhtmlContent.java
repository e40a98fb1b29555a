/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import standin.Storage;

public class XhtmlContent {
    /** The storage text with each structured macro's body and parameters replaced by those the updater gives, where they changed. */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) {
        return Storage.eachMacro(storage, (element, definition) -> {
            String body = definition.getStorageBodyText();
            Map<String, String> parameters = new LinkedHashMap<>(definition.getParameters());
            Map<String, Object> typedParameters = new LinkedHashMap<>(definition.getTypedParameters());
            MacroDefinition updated = updater.update(definition);
            if (!Objects.equals(body, updated.getStorageBodyText())) {
                Storage.setBody(element, updated.getStorageBodyText());
            }
            if (!parameters.equals(updated.getParameters()) || !typedParameters.equals(updated.getTypedParameters())) {
                Storage.setParameters(element, updated);
            }
        });
    }

    /** Hands each structured macro of the storage text to the handler. */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        Storage.eachMacro(storage, (element, definition) -> handler.handle(definition));
    }
}
