package com.fenrevia.image.webp;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.webp.options.WebpEncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes lossy WebP files through webp-imageio at the options' quality.
 */
public class WebpEncoder extends JDeliImage implements Encoder {

    private WebpEncoderOptions options = new WebpEncoderOptions();

    /**
     * Null keeps the default options; options of another type than WebpEncoderOptions throw ClassCastException.
     */
    public WebpEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (WebpEncoderOptions) options;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        encode(image, out, "webp", param -> compress(param, "Lossy", options.getQuality() / 100f), null);
    }
}
