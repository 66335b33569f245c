package app.collect.pair;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Single-entry counterpart of MapFactory.mapOf.
 */
public final class PairMapFactory {
    /**
     * Returns whatever map Map.ofEntries builds from one SimpleEntry.
     */
    public static Map mapOf(Object key, Object value) {
        return Map.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry(key, value)
        });
    }
}
