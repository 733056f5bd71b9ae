/*
 * Reads pixels from a byte raster of four bytes per pixel, ordered alpha, blue, green, red, and
 * repacks them into one int with alpha in the top byte. Both getters do the same work and keep
 * intermediate values in fields, so one instance belongs to one thread at a time.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class PixGet6 implements PixGet {
    private final byte[] pix;
    private final int stripe;
    private int a;
    private int r;
    private int g;
    private int b;
    private int p;

    public PixGet6(final BufferedImage image) {
        pix = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        stripe = image.getWidth() * 4;
    }

    @Override
    public boolean hasAlpha() {
        return true;
    }

    @Override
    public int getRGB(final int x, final int y) {
        p = y * stripe + x * 4;
        a = pix[p] & 0xff;
        b = pix[p + 1] & 0xff;
        g = pix[p + 2] & 0xff;
        r = pix[p + 3] & 0xff;

        // Bytes FF 10 20 30 at p give 0xFF302010.
        return a << 24 | r << 16 | g << 8 | b;
    }

    @Override
    public int getARGB(final int x, final int y) {
        p = y * stripe + x * 4;
        a = pix[p] & 0xff;
        b = pix[p + 1] & 0xff;
        g = pix[p + 2] & 0xff;
        r = pix[p + 3] & 0xff;

        return a << 24 | r << 16 | g << 8 | b;
    }
}
