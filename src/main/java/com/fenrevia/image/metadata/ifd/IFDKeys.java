/*
 * Maps numeric TIFF/IFD tag values to named constants. A static block builds a value-to-constant
 * map once, when the enum is loaded, and getIFDKey resolves raw tag numbers through that map. Any
 * tag value not in the map comes back as JDELI_UNSUPPORTED.
 */
package com.fenrevia.image.metadata.ifd;

import java.util.HashMap;

/**
 * Enum for standard keys in <br>IFD</br>
 *
 */
public enum IFDKeys {

    ImageWidth(256),
    ImageHeight(257),
    BitsPerSample(258),
    Compression(259),
    PhotometricInterpolation(262),
    FillOrder(266),
    StripOffsets(273),
    Orientation(274),
    SamplesPerPixel(277),
    RowsPerStrip(278),
    StripByteCounts(279),
    Xresolution(282),
    Yresolution(283),
    PlanarConfiguration(284),
    T4Options(292),
    T6Options(293),
    ResolutionUnit(296),
    Predictor(317),
    ColorMap(320),
    TileWidth(322),
    TileLength(323),
    TIleOffsets(324),
    TIleByteCounts(325),
    SampleFormat(339),
    JPEGTables(347),
    JPEGProc(512),
    JPEGInterchangeFormat(513),
    JPEGInterchangeFormatLength(514),
    JPEGRestartInterval(515),
    JPEGQTables(519),
    JPEGDCTables(520),
    JPEGACTables(521),

    XMP(700), //xmp packet

    ICC(34675), //icc profile

    JDELI_UNSUPPORTED(-1);

    public final int value;

    private IFDKeys(final int val) {
        this.value = val;
    }

    private static final HashMap<Integer, IFDKeys> lookup = new HashMap<>();

    static {
        for (IFDKeys c : values()) {
            lookup.put(c.value, c);
        }
    }

    /**
     * Unknown tags fall back to JDELI_UNSUPPORTED; -1 also maps to it, since that is its own
     * value. For example, 700 gives XMP and 999 gives JDELI_UNSUPPORTED.
     */
    public static IFDKeys getIFDKey(final int val) {

        final IFDKeys key = lookup.get(val);
        if (key == null) {
            return JDELI_UNSUPPORTED;
        } else {
            return key;
        }
    }
}
