/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.util.velocity;

import java.util.Map;

import standin.Host;

public final class VelocityUtils {
    private VelocityUtils() {
    }

    public static String getRenderedTemplate(String template, Map<String, Object> context) {
        return Host.current().render(template, context);
    }
}
