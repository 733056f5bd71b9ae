package com.fenrevia.image.tiff;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** SHELL: to be written. */
public class TiffEncoder implements Encoder {

    public TiffEncoder(final TiffEncoderOptions options) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
