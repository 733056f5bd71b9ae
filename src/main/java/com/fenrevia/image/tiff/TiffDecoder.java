package com.fenrevia.image.tiff;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.metadata.ifd.IFDData;
import com.fenrevia.image.metadata.ifd.IFDKeys;
import com.fenrevia.image.utility.DataReader;

import javax.imageio.ImageReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads TIFF pages through the JDK's ImageIO reader, and parses Image File Directories.
 */
public class TiffDecoder extends JDeliImage implements Decoder {

    /**
     * Bytes per value of the TIFF field types 1 to 12.
     */
    private static final int[] SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private ImageReader reader;

    /**
     * Parses the IFD at offset: ASCII values become a String, (signed) shorts and longs an int[], rationals an
     * int[] of numerator, denominator pairs, and the other types their bytes.
     *
     * @param reader data whose offsets count from the TIFF header
     */
    public static IFDData getIFD(final DataReader reader, final int offset) throws IOException {
        final IFDData ifd = new IFDData();
        reader.moveTo(offset);
        final int count = reader.getU16();
        for (int i = 0; i < count; i++) {
            final int tag = reader.getU16();
            final int type = reader.getU16();
            final int n = reader.getU32();
            final int size = n * (type < SIZES.length ? SIZES[type] : 0);
            if (size > 4) {
                reader.moveTo(reader.getU32());
            }
            final Object value;
            if (type >= 3 && type <= 10 && SIZES[type] > 1) {
                final int[] v = new int[size / Math.min(SIZES[type], 4)];
                for (int j = 0; j < v.length; j++) {
                    v[j] = SIZES[type] == 2 ? reader.getU16() : reader.getU32();
                }
                value = v;
            } else {
                final byte[] b = new byte[size];
                reader.read(b);
                value = type == 2 ? new String(b, StandardCharsets.ISO_8859_1).trim() : b;
            }
            ifd.entries.put(tag, value);
            reader.moveTo(offset + 14 + 12 * i);
        }
        ifd.nextIFD = reader.getU32();
        ifd.compressionType = first(ifd, IFDKeys.Compression.value);
        ifd.jpegIFOffset = first(ifd, IFDKeys.JPEGInterchangeFormat.value);
        ifd.jpegIFLength = first(ifd, IFDKeys.JPEGInterchangeFormatLength.value);
        if (ifd.entries.get(IFDKeys.JPEGTables.value) instanceof byte[]) {
            ifd.jpegTables = (byte[]) ifd.entries.get(IFDKeys.JPEGTables.value);
        }
        return ifd;
    }

    private static int first(final IFDData ifd, final int tag) {
        final Object v = ifd.entries.get(tag);
        return v instanceof int[] && ((int[]) v).length > 0 ? ((int[]) v)[0] : 0;
    }

    /**
     * Opens raf for getPageCount and read(page); the caller closes raf after the last page.
     */
    public void read(final RandomAccessFile raf) throws IOException {
        reader = reader("tiff", raf);
    }

    /**
     * @return the number of pages in the file opened by read(RandomAccessFile)
     */
    public int getPageCount() throws IOException {
        return reader.getNumImages(true);
    }

    /**
     * @param page counted from 1
     */
    public BufferedImage read(final int page) throws IOException {
        return optimiseImage(reader.read(page - 1));
    }

    @Override
    public BufferedImage read(final byte[] data) throws IOException {
        return optimiseImage(decode("tiff", data));
    }

    @Override
    public BufferedImage read(final File file) throws IOException {
        return read(Files.readAllBytes(file.toPath()));
    }
}
