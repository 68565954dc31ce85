package se.branefen.gpsorienteringdemo;

import java.util.Comparator;
import java.util.Map;

/**
  * This class is used for sorting entries in the course list (a list of maps)
  * It compares the values stored under the key given in the constructor, ignoring case.
  */
 final class MapKeyComparator
         implements Comparator {

     private final String key;
     final CourseListFragment fragment;

     public MapKeyComparator(CourseListFragment fragment_, String key) {
         this.fragment = fragment_;
         this.key = key;
     }

     /**
      * Both maps need a String under key, or this throws. Every row built by loadCourses has a
      * "name".
      */
     public final int compare(
             Object first,
             Object second) {
         Map firstMap = (Map) first;
         Map secondMap = (Map) second;
         String firstValues = (String) firstMap.get(key);
         String secondValues = (String) secondMap.get(key);
         // Case is ignored, so "alpha" and "Alpha" compare as equal. Collections.sort is stable,
         // so such rows keep their previous order.
         return firstValues.compareToIgnoreCase(secondValues);
     }
 }
