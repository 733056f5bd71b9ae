package com.fenrevia.image.utility;

import com.fenrevia.image.ImageFormat;

/** SHELL: to be written. */
public final class ImageTypeFinder {

    public static ImageFormat getImageType(final byte[] data) {
        throw new UnsupportedOperationException("not written yet");
    }
}
