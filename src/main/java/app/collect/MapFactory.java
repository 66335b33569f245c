package app.collect;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Builds an untyped map from four key/value pairs, in argument order.
 */
public final class MapFactory {
    /**
     * Every pair is wrapped in a SimpleEntry; duplicate or null keys are handled by
     * Map.ofEntries.
     */
    public static Map mapOf(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3, Object key4, Object value4) {
        return Map.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry(key1, value1),
                new AbstractMap.SimpleEntry(key2, value2),
                new AbstractMap.SimpleEntry(key3, value3),
                new AbstractMap.SimpleEntry(key4, value4)
        });
    }
}
