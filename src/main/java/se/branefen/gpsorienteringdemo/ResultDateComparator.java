/*
 * Orders result rows newest first by comparing their String values for a key in reverse; undated
 * rows marked "------ ----" sort last since '-' is below '2'.
 */
package se.branefen.gpsorienteringdemo;

import java.util.Comparator;
import java.util.Map;

final class ResultDateComparator implements Comparator {

    final ResultListFragment fragment;

    private final String key;

    public ResultDateComparator(ResultListFragment f, String key) {
        fragment = f;
        this.key = key;
    }

    @Override
    public final int compare(Object a, Object b) {
        Map mapA = (Map) a;
        Map mapB = (Map) b;
        return ((String) mapB.get(key)).
                compareTo((String) mapA.get(key));
    }
}
