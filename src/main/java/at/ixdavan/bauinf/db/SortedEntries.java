/*
 * Sorts the entries of a map by value into a TreeSet, with the lowest value first.
 */
package at.ixdavan.bauinf.db;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sorts a Map by its values.
 *
 */
public class SortedEntries {

    /**
     * Sorts a map from lowest to highest - the highest last as a set.
     *
     * @param map        the map to be sorted
     * @param <K>        the key of the map
     * @param <V>        the value of the map
     * @return a set with the sorted values
     */
    public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> sortedEntriesByValue(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet(
                new Comparator<Map.Entry<K, V>>() {
                    @Override
                    public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                        int res = e1.getValue().compareTo(e2.getValue());
                        // Returning 1 instead of 0 for equal values keeps every entry, so a map
                        // {a=3, b=1, c=3} gives b=1 followed by both entries with value 3. Those
                        // two come in the order the map's entry set returns them.
                        return res != 0 ? res : 1;
                    }
                }
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }
}
