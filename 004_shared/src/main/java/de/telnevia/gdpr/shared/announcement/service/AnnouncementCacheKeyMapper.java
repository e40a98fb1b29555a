/*
 * Maps an announcement style name to the cache key text used for it. Pinned styles that also show
 * a window or login form map to a comma-separated pair of keys.
 */
package de.telnevia.gdpr.shared.announcement.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnnouncementCacheKeyMapper {

    private static final Map<String, String> TYPE_MAPPING = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("bottom", "window");
        put("center", "window");
        put("pin", "pin");
        put("pin-center", "pin, window");
        put("pin-bottom", "pin, window");
        put("block-login-form", "login");
        put("pin-block-login-form", "pin, login");

    }});

    public static String getCacheKeyByAnnouncementStyle(final String style) {
        // A style that is unknown or null returns null. For example, "pin-bottom" gives "pin,
        // window" and "bottom" gives "window".
        return TYPE_MAPPING.get(style);
    }

}
