/*
 * Backs a ReadableMap with a HashMap filled from alternating key and value arguments; each typed
 * getter casts the stored value to that type.
 */
package com.dalnoren.example;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge's part: a ReadableMap over a Java map, as JavaScript would hand one to the module
 * (react-native 0.20.1 has no Java-only one).
 */
public class MapReadable implements ReadableMap {
    private final Map<String, Object> map = new HashMap<>();

    public MapReadable(Object... keysAndValues) {
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override public boolean hasKey(String name) { return map.containsKey(name); }
    /**
     * A missing key also counts as null here.
     */
    @Override public boolean isNull(String name) { return map.get(name) == null; }
    /**
     * A missing key unboxes null and throws a NullPointerException; a value of another type throws
     * a ClassCastException.
     */
    @Override public boolean getBoolean(String name) { return (Boolean) map.get(name); }
    /**
     * Any Number is accepted: an Integer 3 reads as 3.0 here and a Double 2.7 reads as 2 from
     * getInt.
     */
    @Override public double getDouble(String name) { return ((Number) map.get(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) map.get(name)).intValue(); }
    @Override public String getString(String name) { return (String) map.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) map.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) map.get(name); }
    /**
     * Type queries and key iteration throw, so callers that enumerate the map cannot use it.
     */
    @Override public ReadableType getType(String name) { throw new UnsupportedOperationException(); }
    @Override public ReadableMapKeySetIterator keySetIterator() { throw new UnsupportedOperationException(); }
}
