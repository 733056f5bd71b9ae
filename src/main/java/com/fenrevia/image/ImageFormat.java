package com.fenrevia.image;

/**
 * The image formats the library tells apart.
 */
public enum ImageFormat {
    UNSUPPORTED_IMAGE,
    BMP_IMAGE,
    DCM_IMAGE,
    EMF_IMAGE,
    GIF_IMAGE,
    HEIC_IMAGE,
    JPEG_IMAGE,
    JPX_IMAGE,
    PNG_IMAGE,
    PSD_IMAGE,
    SGI_IMAGE,
    TIFF_IMAGE,
    WEBP_IMAGE,
    WMF_IMAGE
}
