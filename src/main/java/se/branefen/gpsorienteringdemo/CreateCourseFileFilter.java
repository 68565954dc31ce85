package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.FilenameFilter;

public final class CreateCourseFileFilter implements FilenameFilter {
    /**
     * @param activity the activity to associate with
     * @param fileType the file extension to accept, without the dot
     */
    public CreateCourseFileFilter(CreateNewCourseActivity activity, String fileType) {
    	this.activity = activity;
    	// The dot is part of the match, so "a.gpx" passes but "agpx" does not.
    	extension = "." + fileType;
    }
    final CreateNewCourseActivity activity;
	String extension;

	@Override
	public boolean accept(File dir, String filename) {
		// The check is case sensitive, and directories with a matching name pass too.
		return filename.endsWith(extension);
	}
}
