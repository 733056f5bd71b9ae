package com.fenrevia.image.pdf.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the encoding settings for PDF files.
 */
public class PdfEncoderOptions implements EncoderOptions {
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.PDF;
    }
}
