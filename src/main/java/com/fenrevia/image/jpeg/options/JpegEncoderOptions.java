package com.fenrevia.image.jpeg.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the encoding settings for JPEG files.
 */
public class JpegEncoderOptions implements EncoderOptions {

    /**
     * Quality from 0 to 100; the default is 75.
     */
    private int quality = 75;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG;
    }

    /**
     * Sets the quality, 0 to 100.
     *
     * @param quality the quality to encode at
     */
    public void setQuality(final int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}
