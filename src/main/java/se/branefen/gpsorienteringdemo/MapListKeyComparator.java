/*
 * Sorts list rows, each a Map, by the String stored under one key while ignoring case, so "alpha"
 * comes before "Beta"; both rows must hold a String under that key.
 */
package se.branefen.gpsorienteringdemo;

import java.util.Comparator;
import java.util.Map;

final class MapListKeyComparator implements Comparator {

    final MapListFragment fragment;

    private final String key;

    public MapListKeyComparator(MapListFragment f, String key) {
        fragment = f;
        this.key = key;
    }

    @Override
    public final int compare(Object a, Object b) {
        Map mapA = (Map) a;
        Map mapB = (Map) b;
        return ((String) mapA.get(key)).
                compareToIgnoreCase((String) mapB.get(key));
    }
}
