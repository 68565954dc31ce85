package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Helper class implementing a file name filter based on file extensions.
 */
public final class GpxFilenameFilter implements FilenameFilter {
  String extension;

  public GpxFilenameFilter(String extensionReq)  {
    extension = "." + extensionReq;
  }

  @Override
public final boolean accept(File dir, String name) {
	  boolean isFiltered = name.endsWith(extension);
	  return isFiltered;
  }
}
