/*
 * Builds maps with keys and values swapped. When several keys share a value, the one iterated last
 * wins.
 */
package at.ixdavan.bauinf.utils;

import java.util.HashMap;
import java.util.Map;

public class MapInverter {

    public static <K, V> HashMap<V, K> invertHashMap(HashMap<K, V> m) {
        return putInverted(m, new HashMap<V, K>(m.size()));
    }

    public static <K, V> Map<V, K> invertMap(Map<K, V> m) {
        try {
            // Creates the result through the map class's public no-argument constructor, so a
            // class without one fails and the error is rethrown wrapped in RuntimeException.
            return invertInto(m, m.getClass().getConstructor().newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Map invertInto(final Map m, Map outMap) {
        for (Object o : m.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            outMap.put(e.getValue(), e.getKey());
        }
        return outMap;
    }

    public static <K, V, M extends Map<K, V>> M putInverted(final Map<V, K> keyToValue, final M valueToKey) {
        for (Map.Entry<V, K> entry : keyToValue.entrySet()) {
            valueToKey.put(entry.getValue(), entry.getKey());
        }
        return valueToKey;
    }
}
