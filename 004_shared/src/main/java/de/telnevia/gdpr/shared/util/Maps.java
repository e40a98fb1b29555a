package de.telnevia.gdpr.shared.util;

import java.util.HashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /** A mutable map of alternating keys and values. */
    public static Map<String, Object> getMapData(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
