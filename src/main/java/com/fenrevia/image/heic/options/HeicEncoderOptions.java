package com.fenrevia.image.heic.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the encoding settings for HEIC files.
 */
public class HeicEncoderOptions implements EncoderOptions {
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.HEIC;
    }
}
