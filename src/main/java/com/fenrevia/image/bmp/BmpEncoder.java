package com.fenrevia.image.bmp;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.bmp.options.BmpEncoderOptions;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes BMP files through the JDK's ImageIO writer; alpha is dropped onto white.
 */
public class BmpEncoder extends JDeliImage implements Encoder {

    private BmpEncoderOptions options = new BmpEncoderOptions();

    /**
     * Null keeps the default options; options of another type than BmpEncoderOptions throw ClassCastException.
     */
    public BmpEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (BmpEncoderOptions) options;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        encode(image, out, "bmp", param -> { }, null);
    }
}
