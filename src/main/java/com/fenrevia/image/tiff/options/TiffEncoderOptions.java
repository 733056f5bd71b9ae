package com.fenrevia.image.tiff.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Holds the specific encoding settings for Tiffs
 */
public class TiffEncoderOptions implements EncoderOptions {
    /**
     * Stays null unless setXmpMetaData is called.
     */
    private String xmpMetaData;
    /**
     * -1 means no resolution has been set. The setters store any int without checking it.
     */
    private int xresolution = -1;
    private int yresolution = -1;
    private TiffResolutionUnit resolutionUnit = TiffResolutionUnit.NONE;
    /**
     * Default compression. The setter stores null without checking, so getCompressionFormat can
     * return null.
     */
    private TiffCompressionFormat tiffCompression = TiffCompressionFormat.DEFLATE_BETTER_COMPRESSION;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.TIFF;
    }

    /**
     * Sets the compression format to use for the encode,
     *
     * Default is {@link TiffCompressionFormat#DEFLATE_BETTER_COMPRESSION}
     *
     * @param tiffCompression the compression format to use
     */
    public void setCompressionFormat(final TiffCompressionFormat tiffCompression) {
        this.tiffCompression = tiffCompression;
    }

    public TiffCompressionFormat getCompressionFormat() {
        return tiffCompression;
    }

    /**
     * Sets a string containing xml metadata (xmp) to be placed in the tiff file (will not affect displayed image).
     *
     * @param xmpMetaData an xml string that contains metadata
     */
    public void setXmpMetaData(final String xmpMetaData) {
        this.xmpMetaData = xmpMetaData;
    }

    public String getXmpMetaData() {
        return xmpMetaData;
    }

    public int getYResolution() {
        return yresolution;
    }

    public int getXResolution() {
        return xresolution;
    }

    /**
     * Sets the ResolutionUnit Field
     * Default Value is none
     * @param resolutionUnit  a TiffResolutionUnit value
     */
    public void setResolutionUnit(final TiffResolutionUnit resolutionUnit) {
        this.resolutionUnit = resolutionUnit;
    }

    public TiffResolutionUnit getResolutionUnit() {
        return resolutionUnit;
    }

    /**
     * Sets The X Resolution of the Tiff, Only has an Effect if the ResolutionUnit Field is set the Unit of Measurement
     * @param xresolution the X resolution of the Tiff
     */
    public void setXResolution(final int xresolution) {
        this.xresolution = xresolution;
    }

    /**
     * Sets The Y Resolution of the Tiff, Only has an Effect if the ResolutionUnit Field is set the Unit of Measurement
     * @param yresolution  the Y resolution of the Tiff
     */
    public void setYResolution(final int yresolution) {
        this.yresolution = yresolution;
    }
}
