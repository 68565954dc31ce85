/*
 * Accepts file names that end in a dot plus the given suffix, matching case exactly. The fragment
 * reference is only stored.
 */
package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class filters filenames on the right ending
 */
public final class SuffixFilenameFilter
        implements FilenameFilter {

	/* -------------------------------------------------------- *\
		FilenameFilter methods
	\* -------------------------------------------------------- */

    final private CourseListFragment fragment;

    String suffix; // = ".gpx"
    public SuffixFilenameFilter(CourseListFragment fragment_, String suffix_)
    {    this.fragment = fragment_;
        // The dot is added here, so suffix gpx matches park.gpx but not parkgpx.
        this.suffix = "." + suffix_;
    }

    public final boolean accept(
            File dir,
            String name) {
        return name.endsWith(this.suffix);
    }
}
