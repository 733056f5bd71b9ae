/*
 * Enumerates eight image formats as plain constants with no extra data.
 */
package com.fenrevia.image.encoder;

public enum OutputFormat {
    BMP,
    HEIC,
    JPEG2000,
    JPEG,
    PDF,
    PNG,
    TIFF,
    WEBP;
}
