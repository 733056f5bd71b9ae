package com.fenrevia.image.tiff.options;

/**
 * SupportedFormats converts an ImageWriteParam compression type to one of these constants by
 * upper-casing it and calling valueOf.
 */
public enum TiffCompressionFormat {
    /**
     * do not apply compression
     */
    NONE,

    /**
     * apply compression with default settings
     */
    DEFLATE,

    /**
     * apply compression with better compression
     */
    DEFLATE_BETTER_COMPRESSION,

    /**
     * apply compression with better speed
     */
    DEFLATE_BETTER_SPEED,

    /**
     * use jpeg compression
     */
    JPEG
}
