package com.fenrevia.image.utility;

/**
 * Reads the pixels of one BufferedImage type.
 */
public interface PixGet {

    /**
     * @return true when the pixels carry alpha
     */
    boolean hasAlpha();

    /**
     * @return the pixel at (x, y) packed as 0xRRGGBB in the low bytes
     */
    int getRGB(int x, int y);

    /**
     * @return the pixel at (x, y) packed as 0xAARRGGBB
     */
    int getARGB(int x, int y);
}
