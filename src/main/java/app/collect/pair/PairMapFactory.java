package app.collect.pair;

import java.util.AbstractMap;
import java.util.Map;

import collect.Maps;

/**
 * Single-entry counterpart of MapFactory.mapOf.
 */
public final class PairMapFactory {
    /**
     * Returns whatever map Maps.ofEntries builds from one SimpleEntry.
     */
    public static Map mapOf(Object key, Object value) {
        return Maps.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry(key, value)
        });
    }
}
