/*
 * Reads an image file's width and height using inJustDecodeBounds, so BitmapFactory fills only the
 * options' size fields, and throws IOException unless both are positive.
 */
package se.branefen.gpsorienteringdemo;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/** Reads the pixel size of a map image without decoding its pixels. */
final class ImageSizeReader {

    private final int width;
    private final int height;

    ImageSizeReader(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        width = options.outWidth;
        height = options.outHeight;
        // A failed decode leaves -1 in both fields, so a missing or unreadable file ends here.
        if (width <= 0 || height <= 0) {
            throw new IOException("Unknown image format: " + file);
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
