package com.fenrevia.image.tiff.options;

/**
 * The units of a TIFF's X and Y resolution, with the value of its ResolutionUnit tag.
 */
public enum TiffResolutionUnit {
    NONE(1),
    INCH(2),
    CENTIMETER(3);

    public final int value;

    TiffResolutionUnit(final int value) {
        this.value = value;
    }
}
