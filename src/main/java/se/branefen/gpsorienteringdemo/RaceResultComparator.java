/*
 * Orders race results best first: a higher score sorts earlier, and among equal scores a shorter
 * time sorts earlier. For example, scores 10 and 8 put 10 first whatever the times.
 */
package se.branefen.gpsorienteringdemo;

import java.util.Comparator;

final class RaceResultComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        RaceResult aResult = (RaceResult) a;
        RaceResult bResult = (RaceResult) b;

        if (aResult.score < bResult.score) {
            return 1;
        } else if (aResult.score > bResult.score) {
            return -1;
        } else {
            if (aResult.timeMillis > bResult.timeMillis) {
                return 1;
            } else if (aResult.timeMillis < bResult.timeMillis) {
                return -1;
            } else return 0;
        }
    }
}
