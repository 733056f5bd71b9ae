package com.fenrevia.image.tiff;

/** SHELL: to be written. */
public final class Deflate {

    public static byte[] compress(final byte[] data, final int level) {
        throw new UnsupportedOperationException("not written yet");
    }
}
