package com.fenrevia.image.png.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the encoding settings for PNG files.
 */
public class PngEncoderOptions implements EncoderOptions {

    private PngCompressionFormat compressionFormat = PngCompressionFormat.DEFLATE;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.PNG;
    }

    /**
     * Sets the compression format to use for the encode. Default is {@link PngCompressionFormat#DEFLATE}
     *
     * @param compressionFormat the compression format to use
     */
    public void setCompressionFormat(final PngCompressionFormat compressionFormat) {
        this.compressionFormat = compressionFormat;
    }

    public PngCompressionFormat getCompressionFormat() {
        return compressionFormat;
    }
}
