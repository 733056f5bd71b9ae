package com.fenrevia.image.bmp.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the encoding settings for BMP files.
 */
public class BmpEncoderOptions implements EncoderOptions {
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.BMP;
    }
}
