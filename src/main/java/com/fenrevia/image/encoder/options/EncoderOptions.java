package com.fenrevia.image.encoder.options;

import com.fenrevia.image.encoder.OutputFormat;

/**
 * Settings of one encoder.
 */
public interface EncoderOptions {

    /**
     * @return the format these settings are for
     */
    OutputFormat getOutputFormat();
}
