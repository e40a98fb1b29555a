/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

import java.util.HashMap;
import java.util.Map;

/** A conversion of the given page's content to the view ("display"). */
public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getOutputType() {
        return "display";
    }
}
