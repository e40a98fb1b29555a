/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import standin.Storage;

public class XhtmlContent {
    /** The storage text with each structured macro's body replaced by the one the updater gives. */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) {
        return Storage.eachMacro(storage, (element, definition) -> Storage.setBody(element, updater.update(definition).getStorageBodyText()));
    }
}
