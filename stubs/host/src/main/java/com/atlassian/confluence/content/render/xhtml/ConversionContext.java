/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
    Object getProperty(String name);

    String getOutputType();
}
