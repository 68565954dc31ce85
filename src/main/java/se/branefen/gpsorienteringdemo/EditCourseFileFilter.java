package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter for course files.
 * Accepts only files with the specified extension.
 */
public final class EditCourseFileFilter implements FilenameFilter {
	/**
	 * @param activity the activity to associate with
	 * @param fileType the file extension to accept, without the dot
	 */
	public EditCourseFileFilter(EditCourseActivity activity, String fileType) {
		this.activity = activity;
		// A fileType of "xml" gives ".xml", so "course.xml" passes and "coursexml" does not.
		extension = "." + fileType;
	}

	final EditCourseActivity activity;
	String extension;

	@Override
	public boolean accept(File dir, String filename) {
		// The check is case sensitive, and a directory with a matching name is accepted too.
		return filename.endsWith(extension);
	}
}
