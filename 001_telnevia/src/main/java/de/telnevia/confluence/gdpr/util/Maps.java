package de.telnevia.confluence.gdpr.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getMapData(Object... keyValuePairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
        }
        return map;
    }
}
