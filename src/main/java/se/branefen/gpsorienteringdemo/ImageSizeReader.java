package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads the pixel size of a jpg, png, gif or tif image from its header. */
final class ImageSizeReader {

    private int width = -1;
    private int height = -1;

    ImageSizeReader(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 == 0xFF && b1 == 0xD8) {
                readJpeg(in);
            } else if (b0 == 0x89 && b1 == 'P') {
                in.seek(16);
                width = in.readInt();
                height = in.readInt();
            } else if (b0 == 'G' && b1 == 'I') {
                in.seek(6);
                width = in.read() | (in.read() << 8);
                height = in.read() | (in.read() << 8);
            } else if ((b0 == 'I' && b1 == 'I') || (b0 == 'M' && b1 == 'M')) {
                readTiff(in, b0 == 'I');
            }
        }
        if (width <= 0 || height <= 0) {
            throw new IOException("Unknown image format: " + file);
        }
    }

    // Walks the markers to the first start-of-frame segment, which holds height then width.
    private void readJpeg(RandomAccessFile in) throws IOException {
        while (true) {
            int marker = in.read();
            while (marker == 0xFF) {
                marker = in.read();
            }
            if (marker < 0) {
                return;
            }
            int length = in.readUnsignedShort();
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                in.skipBytes(1);
                height = in.readUnsignedShort();
                width = in.readUnsignedShort();
                return;
            }
            in.seek(in.getFilePointer() + length - 2);
            if (in.read() != 0xFF) {
                return;
            }
        }
    }

    private static int value(RandomAccessFile in, boolean little, int bytes) throws IOException {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            v = little ? v | (b << (8 * i)) : (v << 8) | b;
        }
        return v;
    }

    // Reads tags 256 (width) and 257 (height) of the first image file directory.
    private void readTiff(RandomAccessFile in, boolean little) throws IOException {
        in.seek(4);
        in.seek(value(in, little, 4) & 0xFFFFFFFFL);
        int entries = value(in, little, 2);
        for (int i = 0; i < entries; i++) {
            int tag = value(in, little, 2);
            int type = value(in, little, 2);
            value(in, little, 4);
            int size = type == 3 ? 2 : 4;
            int v = value(in, little, size);
            in.skipBytes(4 - size);
            if (tag == 256) {
                width = v;
            } else if (tag == 257) {
                height = v;
            }
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
