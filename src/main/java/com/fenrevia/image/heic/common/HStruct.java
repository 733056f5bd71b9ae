package com.fenrevia.image.heic.common;

import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** SHELL: to be written. */
public final class HStruct {

    public static BufferedImage read(final DataReader reader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BufferedImage readThumbnail(final DataReader reader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Exif readExif(final DataReader reader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Rectangle readDimension(final DataReader reader) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
