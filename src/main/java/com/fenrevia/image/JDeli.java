package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.io.File;

/** SHELL: to be written. */
public final class JDeli {

    public static BufferedImage read(final File file) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
