package de.telnevia.gdpr.shared.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /** A mutable map of alternating keys and values, in their order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getMapData(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
