/*
 * Accepts file names ending in a dot plus the given extension, case-sensitively: with "gpx",
 * "run.gpx" passes while "run.GPX" and "run.gpxx" do not.
 */
package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilter implements FilenameFilter {
    String extension;
    final GpsOrienteringMain activity;

    public ExtensionFilter(GpsOrienteringMain a, String extension) {
        activity = a;
        this.extension = "." + extension;
    }
    @Override
    public final boolean accept(File dir, String name) {
        return (name.endsWith(extension));
    }
}
