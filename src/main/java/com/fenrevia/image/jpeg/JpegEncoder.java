package com.fenrevia.image.jpeg;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.jpeg.options.JpegEncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes JPEG files through the JDK's ImageIO writer at the options' quality; alpha is dropped onto white.
 */
public class JpegEncoder extends JDeliImage implements Encoder {

    private JpegEncoderOptions options = new JpegEncoderOptions();

    /**
     * Null keeps the default options; options of another type than JpegEncoderOptions throw ClassCastException.
     */
    public JpegEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (JpegEncoderOptions) options;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        encode(image, out, "jpeg", param -> compress(param, "JPEG", options.getQuality() / 100f), null);
    }
}
