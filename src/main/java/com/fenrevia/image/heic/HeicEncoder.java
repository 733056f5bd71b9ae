/*
 * Encodes an image as a HEIF file holding one HEVC coded picture. Pixels are read through a PixGet
 * chosen by image type, turned into 8-bit Y, Cb and Cr planes padded to multiples of 16, and
 * passed to HevcEncoder. Its first three NAL units go into hvcC and the fourth into mdat. The
 * ftyp, meta and mdat boxes are built in memory and written in that order.
 */
package com.fenrevia.image.heic;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.heic.common.HevcEncoder;
import com.fenrevia.image.heic.options.HeicEncoderOptions;
import com.fenrevia.image.utility.PixGet;
import com.fenrevia.image.utility.PixGet2;
import com.fenrevia.image.utility.PixGet3;
import com.fenrevia.image.utility.PixGet6;
import com.fenrevia.image.utility.PixGet7;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * HEIC encoder: one HEVC Main intra coded image item (8-bit 4:2:0, BT.601 full range) in a HEIF file.
 * Alpha is dropped.
 */
public class HeicEncoder extends JDeliImage implements Encoder {

    private HeicEncoderOptions options = new HeicEncoderOptions();

    /**
     * A null argument keeps the default options; any other type than HeicEncoderOptions throws
     * ClassCastException.
     */
    public HeicEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (HeicEncoderOptions) options;
        }
    }

    public HeicEncoderOptions getEncoderOptions() {
        return options;
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        if (image == null) {
            throw new NullPointerException("BufferedImage must not be null.");
        }
        final int width = image.getWidth(), height = image.getHeight();
        // Adding 15 and then applying & -16, which clears the low four bits, rounds up to a
        // multiple of 16: width 17 gives 32, and width 16 stays 16.
        final int w = (width + 15) & -16, h = (height + 15) & -16;
        final PixGet pix;
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
                pix = new PixGet2(image);
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE:
                pix = new PixGet3(image);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
                pix = new PixGet6(image);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                pix = new PixGet7(image);
                break;
            default:
                final BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                argb.createGraphics().drawImage(image, 0, 0, null);
                pix = new PixGet2(argb);
        }
        // BT.601 full range; the padding to 16 repeats the last row and column, chroma is the mean of 2x2
        final int[][] planes = {new int[w * h], new int[w * h / 4], new int[w * h / 4]};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The clamps repeat the last row and column across the padding, so x 20 of a
                // 17-wide image reads column 16.
                final int rgb = pix.getRGB(Math.min(x, width - 1), Math.min(y, height - 1));
                // c indexes the half-size chroma planes, so each 2x2 block of luma positions adds
                // into one chroma sample.
                final int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255, c = (y >> 1) * (w >> 1) + (x >> 1);
                // The weights carry 16 fractional bits and sum to 65536, so white (255, 255, 255)
                // gives exactly 255. Adding 32768 rounds.
                planes[0][y * w + x] = (19595 * r + 38470 * g + 7471 * b + 32768) >> 16;
                // Each row of chroma weights sums to zero, so grey adds nothing. The four sums per
                // sample stay unscaled until the next loop.
                planes[1][c] += -11059 * r - 21709 * g + 32768 * b;
                planes[2][c] += 32768 * r - 27439 * g - 5329 * b;
            }
        }
        for (int i = 0; i < w * h / 4; i++) {
            // Shifting right by 18 divides by 65536 times 4, which averages the four summed
            // samples; adding 131072 rounds. The 128 offset and the clamp keep the result in
            // 0..255.
            planes[1][i] = Math.max(0, Math.min(255, 128 + (planes[1][i] + 131072 >> 18)));
            planes[2][i] = Math.max(0, Math.min(255, 128 + (planes[2][i] + 131072 >> 18)));
        }
        final byte[][] nals = HevcEncoder.encode(planes, width, height);
        // The 38 bytes are 23 fixed configuration bytes plus, for each of the three arrays, a type
        // byte, a 2-byte count and a 2-byte length.
        final ByteBuffer hvcc = ByteBuffer.allocate(38 + nals[0].length + nals[1].length + nals[2].length);
        hvcc.put((byte) 1).put((byte) 1).putInt(0x60000000).put((byte) 0x90).position(12);
        hvcc.put((byte) HevcEncoder.LEVEL).putInt(0xf000fcfd).putInt(0xf8f80000).put((byte) 0x0f).put((byte) 3);
        for (int i = 0; i < 3; i++) {
            // The type bytes 0xa0 to 0xa2 store the first three NAL units as arrays of NAL types
            // 32, 33 and 34, one unit each.
            hvcc.put((byte) (0xa0 + i)).putShort((short) 1).putShort((short) nals[i].length).put(nals[i]);
        }
        // an odd size is coded one larger (4:2:0 crops in steps of 2): a 1x1 grid item (2) then crops the tile (1)
        final boolean grid = ((width | height) & 1) != 0;
        final int n = grid ? 2 : 1;
        final byte[] none = new byte[0], ftyp = box("ftyp", ascii("heic"), new byte[4], ascii("mif1heic"));
        // This is an iloc of version 1 with 4-byte offsets and lengths and no base offset. It has
        // an 8-byte header, then n entries of 16 bytes each.
        final ByteBuffer iloc = ByteBuffer.allocate(8 + 16 * n).put(0, (byte) 1).put(4, (byte) 0x44).putShort(6, (short) n);
        if (grid) {
            // The grid item, id 2, uses construction method 1 and lies in idat as its 8 bytes.
            iloc.putShort(8, (short) 2).putShort(10, (short) 1).putShort(14, (short) 1).putInt(20, 8);
        }
        // The last entry is the tile, id 1, with one extent. Its length covers the slice data plus
        // its 4-byte length prefix.
        iloc.putShort(16 * n - 8, (short) 1).putShort(16 * n - 2, (short) 1).putInt(16 * n + 4, nals[3].length + 4);
        // pitm names item n, so a grid, when present, is the image shown. The tile's ispe rounds
        // each side up to even, e.g. 15x10 gives 16x10, while the grid's ispe keeps the true size.
        final byte[] meta = box("meta", new byte[4], box("hdlr", new byte[8], ascii("pict"), new byte[13]),
                box("pitm", new byte[]{0, 0, 0, 0, 0, (byte) n}),
                box("iinf", new byte[]{0, 0, 0, 0, 0, (byte) n}, box("infe", new byte[]{2, 0, 0, (byte) (n - 1), 0, 1, 0, 0},
                        ascii("hvc1"), new byte[1]), grid ? box("infe", new byte[]{2, 0, 0, 0, 0, 2, 0, 0},
                        ascii("grid"), new byte[1]) : none),
                grid ? box("iref", new byte[4], box("dimg", new byte[]{0, 2, 0, 1, 0, 1})) : none,
                box("iprp", box("ipco", box("hvcC", hvcc.array()), ispe((width + 1) & -2, (height + 1) & -2),
                                box("colr", ascii("nclx"), new byte[]{0, 1, 0, 13, 0, 6, (byte) 0x80}),
                                grid ? ispe(width, height) : none),
                        box("ipma", Arrays.copyOf(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) n, 0, 1, 3, (byte) 0x81, 2, 3,
                                0, 2, 2, 4, 3}, 9 + 5 * n))),
                grid ? box("idat", ByteBuffer.allocate(8).putShort(4, (short) width).putShort(6, (short) height).array())
                        : none,
                box("iloc", iloc.array()));
        // the tile's extent starts in mdat, right after meta (whose last fields are that extent's offset and length)
        ByteBuffer.wrap(meta).putInt(meta.length - 8, ftyp.length + meta.length + 8);
        // The patched iloc offset assumes this order: ftyp, then meta, then mdat's 8-byte header.
        out.write(ftyp);
        out.write(meta);
        out.write(ByteBuffer.allocate(12).putInt(12 + nals[3].length).put(ascii("mdat"))
                .putInt(nals[3].length).array());
        out.write(nals[3]);
    }

    private static byte[] ispe(final int width, final int height) {
        return box("ispe", ByteBuffer.allocate(12).putInt(4, width).putInt(8, height).array());
    }

    private static byte[] ascii(final String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The size field counts the 8-byte header and every part. An empty part adds nothing, which is
     * how the optional boxes above are left out.
     */
    private static byte[] box(final String type, final byte[]... parts) {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int size = 8;
        for (final byte[] p : parts) {
            size += p.length;
        }
        b.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
        b.writeBytes(ascii(type));
        for (final byte[] p : parts) {
            b.writeBytes(p);
        }
        return b.toByteArray();
    }
}
