/*
 * Static helpers for GPX file names, UTC timestamps in the form yyyy-MM-ddTHH:mm:ssZ, time-based
 * eight-character codes and the external storage state; a new SimpleDateFormat is built on each
 * call, so no formatter is shared between threads.
 */
package se.branefen.gpsorienteringdemo;

import android.os.Environment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class GpxUtils {

    public static String currentTimestamp() {
        Date now = new Date();
        return formatUtcTimestamp(now);
    }

    public static String stripExtension(String s) {
        // Removes exactly the last four characters, such as ".gpx" from "Forest.gpx"; a string
        // shorter than four characters makes substring throw.
        return s.substring(0, s.length() - 4);
    }

    public static String formatUtcTimestamp(Date date) {
        SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
        sdf_d.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf_t.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf_d.format(date) + "T" + sdf_t.format(date) + "Z";
    }

    public static String generateRandomId() {
        // Create a base-36 representation of the current time
        Date now = new Date();
        // Milliseconds since the epoch written in base 36 with digits 0-9 and a-z, so two calls in
        // the same millisecond yield the same code.
        String code = Long.toString(now.getTime(), 36);
        int p = code.length();
        // The code is 8 characters, either by keeping the last 8 or by
        // padding with characters from "abcdefgh"; the characters are
        // then put in a different order
        if (p > 8) {
            code = code.substring(p - 8, p);
        } else if (p < 8) {
            code += "abcdefgh".substring(0, 8 - p);
        }
        // Output takes input positions 7, 2, 6, 1, 0, 5, 4, 3: "abcdefgh" becomes "hcgbafed", and
        // a six-character "xyz123" is first padded to "xyz123ab".
        code = code.substring(7, 8) + code.substring(2, 3) + code.substring(6, 7)
                + code.substring(1, 2) + code.substring(0, 1) + code.substring(5, 6)
                + code.substring(4, 5) + code.substring(3, 4);
        return code;
    }

    public static String appendGpxExtension(String name) {
        return name + ".gpx";
    }

    public static long parseTimestamp(String s) {
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        // Stays 0 when parsing fails, so 0 is the error result callers get.
        long time = 0;
        try {
            date = date_format.parse(s);
            time = date.getTime();
            // Timestamps before this point are re-read in the local time zone
            if (time < 1454252400000L) {
                date_format.setTimeZone(TimeZone.getDefault());
                date = date_format.parse(s);
                time = date.getTime();
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return time;
    }

    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
