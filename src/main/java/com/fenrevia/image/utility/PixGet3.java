/*
 * Returns the stored int for each pixel of an int-backed raster, rows being width ints long;
 * getRGB and getARGB give the same value. Non-int buffers fail the constructor's cast.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PixGet3 implements PixGet {
    private final int[] pix;
    private final int stripe;

    public PixGet3(final BufferedImage image) {
        pix = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        stripe = image.getWidth();
    }

    @Override
    public boolean hasAlpha() {
        return true;
    }

    @Override
    public int getRGB(final int x, final int y) {
        return pix[y * stripe + x];
    }

    @Override
    public int getARGB(final int x, final int y) {
        return pix[y * stripe + x];
    }
}
