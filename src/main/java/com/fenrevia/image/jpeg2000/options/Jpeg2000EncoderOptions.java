package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the encoding settings for JPEG 2000 files.
 */
public class Jpeg2000EncoderOptions implements EncoderOptions {

    /**
     * Quality from 0 to 100; 100, the default, is lossless.
     */
    private int quality = 100;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG2000;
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
