package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a BufferedImage in one format.
 */
public interface Encoder {

    /**
     * Encodes image to out.
     */
    void write(BufferedImage image, OutputStream out) throws IOException;
}
