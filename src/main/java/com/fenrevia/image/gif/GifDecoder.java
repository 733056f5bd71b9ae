/*
 * Decodes GIF data from a byte array or a file into an indexed BufferedImage, or reads only its
 * logical screen size. Both read overloads wrap the input in a DataReader and pass it to
 * getBufferedImage. That method checks the signature, loads the global colour table, skips
 * extension blocks and decodes only the first image descriptor it meets. Pixel indices come from
 * decompress, an LZW decoder that pulls data sub-blocks through getBlock and seeds its code table
 * with setSuffixes. The frame is then de-interlaced if flagged and copied to its offset on a
 * screen-sized image.
 */
package com.fenrevia.image.gif;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.DataByteLittle;
import com.fenrevia.image.utility.DataFileLittle;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

/**
 * Class to read and decode .gif files to BufferedImages
 */
public class GifDecoder extends JDeliImage implements Decoder {
    /**
     * read Decodes byte[] image data to a BufferedImage
     *
     * @param inputData byte[]] containing the gif data
     * @return BufferedImage
     * @throws IOException when image can not be read
     */
    @Override
    public BufferedImage read(byte[] inputData) throws IOException {
        return optimiseImage(getBufferedImage(new DataByteLittle(inputData)));
    }

    /**
     * read Decodes gif File to a BufferedImage
     *
     * @param input File object of gif
     * @return BufferedImage
     * @throws IOException when image can not be read
     */
    @Override
    public BufferedImage read(File input) throws IOException {
        // Unlike the byte[] overload, the decoded image is returned without passing through
        // optimiseImage.
        return getBufferedImage(new DataFileLittle(input));
    }

    /**
     * readDimension Get the dimensions of a gif as a Rectangle
     *
     * @param src File object of gif
     * @return Rectangle containing dimensions of gif
     * @throws IOException when image can not be read
     */
    public Rectangle readDimension(File src) throws IOException {
        DataReader reader = new DataFileLittle(src);


        final byte[] sign = new byte[6];
        reader.read(sign);
        // Only the GIF87a and GIF89a signatures pass, and the two 16-bit values after them are the
        // logical screen width and height, not the size of any frame.
        if (sign[0] == 'G' && sign[1] == 'I' && sign[2] == 'F' && sign[3] == '8' && (sign[4] == '7' | sign[4] == '9') && sign[5] == 'a') {
            final int width = reader.getU16();
            final int height = reader.getU16();
            reader.close();
            return new Rectangle(width, height);

        } else {
            throw new IOException("Invalid gif file format");
        }
    }

    /**
     * readDimension Get the dimensions of a gif as a Rectangle
     *
     * @param src byte[] containing gif data
     * @return Rectangle containing dimensions of gif
     * @throws IOException when image can not be read
     */
    public Rectangle readDimension(byte[] src) throws IOException {
        DataReader reader = new DataByteLittle(src);

        final byte[] sign = new byte[6];
        reader.read(sign);
        if (sign[0] == 'G' && sign[1] == 'I' && sign[2] == 'F' && sign[3] == '8' && (sign[4] == '7' | sign[4] == '9') && sign[5] == 'a') {
            final int width = reader.getU16();
            final int height = reader.getU16();
            reader.close();
            return new Rectangle(width, height);

        } else {
            throw new IOException("Invalid gif file format");
        }
    }

    /**
     * Returns the first image found, or null when the trailer or the end of data comes first;
     * separator bytes other than '!', ',' and ';' are read and ignored.
     */
    private static BufferedImage getBufferedImage(DataReader reader) throws IOException {

        final byte[] sign = new byte[6];
        reader.read(sign);

        if (sign[0] == 'G' && sign[1] == 'I' && sign[2] == 'F' && sign[3] == '8' && (sign[4] == '7' | sign[4] == '9') && sign[5] == 'a') {

            final int width = reader.getU16();
            final int height = reader.getU16();
            // Bit 7 flags a global colour table, and the low three bits give its size.
            final int screenFlags = reader.getU8();
            // Skip the background colour index and the pixel aspect ratio bytes.
            reader.getU8();
            reader.getU8();

            // All 256 entries are allocated so a table of any size fits; entries a table does not
            // fill stay zero.
            final byte[] rr = new byte[256];
            final byte[] gg = new byte[256];
            final byte[] bb = new byte[256];

            if (screenFlags >> 7 == 1) {
                // The entry count is 2^(n+1): for screenFlags & 0x7 = 3 it is 1 << 4 = 16 colours,
                // and 7 gives the maximum of 256.
                final int tableSize = 1 << ((screenFlags & 0x7) + 1);

                for (int i = 0; i < tableSize; i++) {
                    rr[i] = (byte) reader.getU8();
                    gg[i] = (byte) reader.getU8();
                    bb[i] = (byte) reader.getU8();
                }
            }

            boolean canRead = true;

            while (canRead && reader.getPosition() < reader.getLength()) {
                final int separator = reader.getU8();

                switch (separator) {
                    case '!':
                        // Skip the extension label, then each length-prefixed data sub-block until
                        // the zero-length terminator.
                        reader.skip(1);
                        int size;

                        do {
                            size = reader.getU8();
                            reader.skip(size);
                        } while (size != 0);
                        break;

                    case ',':
                        final int left = reader.getU16();
                        final int top = reader.getU16();
                        final int frameWidth = reader.getU16();
                        final int frameHeight = reader.getU16();
                        final int imageFlags = reader.getU8();

                        if (imageFlags >> 7 > 0) { // a local colour table replaces the global one
                            // The local table overwrites the same arrays, so entries beyond its
                            // size keep the global values.
                            final int localTableBits = imageFlags & 0x7;
                            for (int i = 0; i < 1 << (localTableBits + 1); i++) {
                                rr[i] = (byte) reader.getU8();
                                gg[i] = (byte) reader.getU8();
                                bb[i] = (byte) reader.getU8();
                            }
                        }

                        // The bit depth follows whichever table is active (local flags 0x87 give 8
                        // bits), while the map always holds 256 entries.
                        final IndexColorModel cm = new IndexColorModel(((imageFlags >> 7 > 0 ? imageFlags : screenFlags) & 0x7) + 1, rr.length, rr, gg, bb);
                        // The image spans the whole logical screen, so pixels outside the frame
                        // stay at index 0.
                        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);

                        final byte[] imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                        final byte[] frame = new byte[frameWidth * frameHeight];
                        decompress(reader, frameWidth, frameHeight, frame);
                        if ((imageFlags & 0x40) != 0) { // interlaced: the rows come in four passes
                            // Decoded rows arrive pass by pass; copying from this snapshot puts
                            // each decoded row at its real y, e.g. for frameHeight 10 the decoded
                            // rows go to y = 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                            final byte[] rows = frame.clone();
                            int row = 0;
                            for (final int[] pass : new int[][]{{0, 8}, {4, 8}, {2, 4}, {1, 2}}) {
                                for (int y = pass[0]; y < frameHeight; y += pass[1]) {
                                    System.arraycopy(rows, frameWidth * row++, frame, frameWidth * y, frameWidth);
                                }
                            }
                        }
                        for (int y = 0; y < frameHeight; y++) { // the image sits at its position on the logical screen
                            // Each frame row lands at column left of screen row top + y, so the
                            // frame is expected to fit inside the screen, or arraycopy throws once
                            // a row runs past the buffer.
                            System.arraycopy(frame, frameWidth * y, imgData, width * (top + y) + left, frameWidth);
                        }
                        // Only the first image is decoded; any later frames are never read.
                        return img;

                    case ';':
                        canRead = false;
                        break;
                }
            }
        } else {
            throw new IOException("Invalid gif file format");
        }
        return null;
    }

    /** LZW decompression of the gif image data into output */
    private static void decompress(DataReader reader, int width, int height, byte[] output) throws IOException {

        /** LZW decoder variables */
        /**
         * Size of code to read next
         */
        int cLen;
        /**
         * Mask for cLen bits
         */
        int cMask;
        /**
         * Clear code
         */
        int clear;
        /**
         * End of information code
         */
        int eoi;
        /**
         * Available
         */
        int avail;
        /**
         * Old code stored
         */
        int old;
        /**
         * Most recent character
         */
        int first = 0;
        /**
         * Size of minimum code
         */
        int lzLen;

        // Codes are at most 12 bits wide, and with the maximum lzLen of 11 the first codes already
        // take 12 bits.
        lzLen = reader.getU8();
        if (lzLen > 11) {
            throw new IOException("Invalid gif file format");
        }
        int i = 0;
        final int dim = width * height;

        final int MAXLEN = 4096;
        // bi indexes the current sub-block, pi the output and top the pixel stack; datum holds the
        // unused bits, bits counts them, and count holds the bytes left in the sub-block.
        int bi = 0, pi = 0, top = 0, bits = 0, datum = 0, count = 0;

        /**
         * Prefix stripped of its last character
         */
        final int[] prefix = new int[MAXLEN];

        /**
         * Last character
         */
        byte[] suffix;

        /**
         * Decode pixel stack
         */
        final byte[] pixels = new byte[MAXLEN + 1];

        byte[] block = new byte[256];

        /**
         * Initialise LZW decoder
         */
        clear = 1 << lzLen;
        // For lzLen 2: clear = 4, eoi = 5 and the first free code avail = 6, with 3-bit codes and
        // cMask 7.
        eoi = clear + 1;
        avail = clear + 2;
        old = -1;

        cLen = 1 + lzLen;
        cMask = (1 << cLen) - 1;
        // Codes below clear stand for themselves, so each one's suffix is its own index.
        suffix = setSuffixes(clear);

        while (i < dim) {
            // A new code is decoded only when the stack is empty; otherwise the loop just pops a
            // pixel.
            if (top == 0) {
                if (bits < cLen) {
                    if (count == 0) {
                        count = getBlock(reader, block);
                        // A zero-length sub-block or a failed read ends decoding, and the rest of
                        // the output is zero-filled below.
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }

                    // Bytes are added above the bits already held, so codes are taken least
                    // significant bit first.
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                /**
                 * Get the next code
                 */
                int code = datum & cMask;
                datum >>= cLen;
                bits -= cLen;

                // A code past the next free slot cannot be resolved, and eoi marks the end, so
                // both stop decoding.
                if (code > avail || code == eoi) {
                    break;
                }

                if (code == clear) {
                    /**
                     * Reset decoder
                     */
                    cLen = 1 + lzLen;
                    cMask = (1 << cLen) - 1;
                    avail = clear + 2;
                    old = -1;
                    continue;
                }

                // The first code after a clear is a single root colour, so it is pushed directly
                // and becomes old.
                if (old == -1) {
                    pixels[top++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }

                // The code is kept because the case below may replace it with old.
                final int cur = code;

                // A code equal to avail is the entry being defined now: it is old's string plus
                // old's first pixel, so that pixel is pushed first and the walk starts from old.
                if (code == avail) {
                    pixels[top++] = (byte) first;
                    code = old;
                }

                // Walk the prefix chain back to a root, pushing suffixes; the stack reverses them,
                // so popping yields pixels in stream order.
                while (code > clear) {
                    pixels[top++] = suffix[code];
                    code = prefix[code];
                }

                // The root's colour is the string's first pixel and becomes the suffix of the new
                // entry.
                first = suffix[code] & 0xff;

                // Once 4096 entries exist no new entry fits, so decoding stops.
                if (avail >= MAXLEN) {
                    break;
                }

                // The new entry is old's string followed by the first pixel of the current string.
                prefix[avail] = old;
                suffix[avail] = (byte) first;
                pixels[top++] = (byte) first;
                avail++;

                // When avail reaches a power of two the code width grows: with cMask 7, avail 8
                // gives cLen 4 and cMask 7 + 8 = 15, and growth stops at 12 bits.
                if ((avail & cMask) == 0 && avail < MAXLEN) {
                    cLen++;
                    cMask += avail;
                }

                old = cur;
            }

            /**
             * Pop a pixel off the pixel stack
             */
            top--;
            // One pixel is popped per pass, and i caps the output at width * height.
            output[pi++] = pixels[top];
            i++;
        }

        for (i = pi; i < dim; i++) {
            output[i] = 0;
        }
    }

    /**
     * Seeds the suffix table for the root codes; entries from clear upward are filled as codes are
     * defined.
     */
    private static byte[] setSuffixes(int clear) {
        final byte[] suffix = new byte[4096];
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        return suffix;
    }

    /**
     * Reads one sub-block's length byte and then that many bytes into block, returning the count;
     * a zero length gives 0. Because n starts at 0, the loop runs once and moveTo targets the
     * current position.
     */
    private static int getBlock(DataReader reader, byte[] block) throws IOException {
        final int blockSize = reader.getU8();
        int n = 0;

        if (blockSize > 0) {
            int cc;
            while (n < blockSize) {
                cc = blockSize - n;
                final int pos = reader.getPosition();
                reader.moveTo(pos + n);
                for (int j = 0; j < cc; j++) {
                    block[j] = (byte) reader.getU8();
                }
                n += cc;
            }
        }

        return n;
    }

}
