package com.fenrevia.image.tiff;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Deflate compression in the zlib format (PDF's FlateDecode, TIFF's Adobe Deflate).
 */
public final class Deflate {

    private Deflate() {
    }

    /**
     * @param level 0 (none) to 9 (smallest)
     * @return data compressed as one zlib stream
     */
    public static byte[] compress(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
