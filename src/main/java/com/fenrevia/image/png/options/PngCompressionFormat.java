package com.fenrevia.image.png.options;

/**
 * SupportedFormats converts an ImageWriteParam compression type to one of these constants by
 * upper-casing it and calling valueOf.
 */
public enum PngCompressionFormat {
    /**
     * deflate compression, the one the PNG format defines
     */
    DEFLATE
}
