package com.fenrevia.image.tiff;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.metadata.ifd.IFDData;
import com.fenrevia.image.utility.DataReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** SHELL: to be written. */
public class TiffDecoder implements Decoder {

    public static IFDData getIFD(final DataReader reader, final int offset) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void read(final RandomAccessFile raf) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getPageCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public BufferedImage read(final int page) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public BufferedImage read(final byte[] data) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public BufferedImage read(final File file) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
