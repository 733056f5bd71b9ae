package com.fenrevia.image.heic.common;

/**
 * A decoded HEVC picture: the planes after the conformance window crop and the VUI colour facts.
 */
final class Picture {
    /** luma size */
    int width, height;
    /** 0 = 4:0:0, 1 = 4:2:0 */
    int chromaFormat;
    int bitDepth, bitDepthC;
    /** row-major planes; chroma is ((width + 1) >> 1) x ((height + 1) >> 1), null for 4:0:0 */
    int[] y, cb, cr;
    /** VUI matrix_coeffs, -1 when absent */
    int matrix = -1;
    /** VUI video_full_range_flag */
    boolean fullRange;
}
