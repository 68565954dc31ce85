package se.branefen.gpsorienteringdemo;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

public final class MapFileFilter implements FilenameFilter {

    String mapName = "";

    public MapFileFilter(String map) {
        mapName = map;
    }

    public final String findMapFile() {
        // Fallback name with a .xxx extension when the directory can't be listed or holds no
        // matching image; otherwise the first match wins.
        String imageFileName = mapName + ".xxx";

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard + "/gpsorienteering/maps");
        String[] fileList = dir.list(this);

        if (fileList != null && fileList.length > 0) {
            imageFileName = fileList[0];
        }

        return imageFileName;
    }

    // Find image file
    @Override
    public final boolean accept(File path, String name) {
        // Drops a four-character extension such as .jpg before comparing, and an empty map name
        // accepts any image. Extensions are matched case-sensitively and without the dot; a name
        // shorter than four characters has none.
        boolean acceptedName = mapName.equals("") || name.length() >= 4 && name.substring(0, name.length() - 4).equals(mapName);
        boolean acceptedExtension = name.endsWith("jpg") || name.endsWith("gif") || name.endsWith("png") || name.endsWith("tif");
        return acceptedName && acceptedExtension;
    }
}
