/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A new Velocity context; the host adds its standard entries (i18n, baseUrl) when it renders. */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
