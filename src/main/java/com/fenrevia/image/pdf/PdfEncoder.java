/*
 * Writes images as a PDF 1.6 file with one page per image. Each page is made of a page object, a
 * resources dictionary, a content stream that draws the image, a Flate-compressed image XObject
 * and, for images with alpha, a grey SMask object. Objects 1 and 2 (catalog and page tree) are
 * reserved in init but written last, once every page object number is known. Every object's byte
 * offset is recorded as it is written, so the cross-reference table and trailer can be built at
 * the end. A write must call init, write the header, append each image, then call
 * writeCatalogPagesXref, in that order.
 */
package com.fenrevia.image.pdf;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.pdf.options.PdfEncoderOptions;
import com.fenrevia.image.tiff.Deflate;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.utility.DataWriter;
import com.fenrevia.image.utility.ImageTypeFinder;
import com.fenrevia.image.utility.WriterFileBig;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 *  pdf encoder<br>
 *
 *
 */
public class PdfEncoder extends JDeliImage implements Encoder {

    /**
     * Entry i holds the byte position of object i+1, which is the order the xref table needs.
     * pages holds the object numbers of page objects, which become the Kids array.
     */
    private final List<Integer> offsets = new ArrayList<>();
    private final List<Integer> pages = new ArrayList<>();

    /**
     * objectCount is the number of the object most recently allotted, so the next object gets
     * objectCount+1. imageCount gives each image its resource name Im0, Im1 and so on.
     */
    private int objectCount, imageCount;

    private static final String STREAM = "stream\n";
    private static final String ENDSTREAM = "\nendstream\n";
    private static final String ENDOBJ = "endobj\n";

    private PdfEncoderOptions pdfEncoderOptions = new PdfEncoderOptions();

    /**
     * A non-null options object must be a PdfEncoderOptions, or the cast throws
     * ClassCastException. null keeps the default options.
     */
    public PdfEncoder(final EncoderOptions options) {
        if(options != null) {
            this.pdfEncoderOptions = (PdfEncoderOptions) options;
        }
    }

    public PdfEncoderOptions getEncoderOptions(){
        return this.pdfEncoderOptions;
    }

    public PdfEncoder() {
    }

    /**
     * Counters are reset before writing, so one encoder can be reused. The writer is closed in
     * finally, even when encoding fails.
     */
    public void write(final BufferedImage image, final File out) throws IOException {
        if (image != null) {

            optimiseImage(image);

            init();

            final WriterFileBig writer = new WriterFileBig(out);
            try {
                writer.write("%PDF-1.6\n".getBytes());

                appendImage(image, writer);

                writeCatalogPagesXref(writer);
            } finally {
                writer.close();
            }
        } else {
            throw new NullPointerException("BufferedImage must not be null.");
        }
    }

    /**
     * Only TIFF input can produce several pages. Its format is detected from the leading bytes of
     * the file, not from the file extension.
     */
    public void write(final File input, final File out) throws Exception {

        if (input.exists()) {

            //grab start of file and work out image type
            final byte[] header;

            try (final FileInputStream fis = new FileInputStream(input)) {
                // Capped by the file length, so a file shorter than 140 bytes gets an array of its
                // own size.
                header = new byte[Math.min(140, (int)input.length())];
                fis.read(header);
            }

            final ImageFormat type = ImageTypeFinder.getImageType(header);

            if (type == ImageFormat.TIFF_IMAGE) {

                try (final RandomAccessFile raf = new RandomAccessFile(input, "r")) {

                    final TiffDecoder tiff = new TiffDecoder();

                    tiff.read(raf);

                    init();

                    final WriterFileBig writer = new WriterFileBig(out);
                    try {
                        writer.write("%PDF-1.6\n".getBytes());

                        // TIFF pages are numbered from 1 through getPageCount, inclusive. Each
                        // page is appended before the shared catalog, page tree and xref are
                        // written once.
                        for (int i = 1; i <= tiff.getPageCount(); i++) {
                            final BufferedImage img = tiff.read(i);

                            optimiseImage(img);
                            appendImage(img, writer);
                        }

                        writeCatalogPagesXref(writer);
                    } finally {
                        writer.close();
                    }
                }
            } else {

                // Every other format is decoded to a single image and written as a one-page PDF
                // through the BufferedImage overload.
                final BufferedImage image = JDeli.read(input);
                optimiseImage(image);
                write(image, out);
            }
        } else {
            throw new FileNotFoundException("Unable to find image file. " + input.getAbsolutePath());
        }
    }

    /**
     * The two addToOffsets calls leave objectCount at 2 and put placeholder offsets for the
     * catalog and the pages object. writeCatalogPagesXref overwrites these placeholders later.
     */
    private void init() {
        offsets.clear();
        pages.clear();

        //reset counters we use
        objectCount = 0;
        imageCount = 0;

        for (int i = 0; i < 2; i++) {   //reserve catalog and pages objects
            addToOffsets(0);
        }
    }

    /**
     * The order of writes fixes the object numbers that each object refers to ahead of time. For
     * the first image, the page is 3, resources 4, content 5, the image 6 and the SMask, if any,
     * 7. The next page then starts at 7 or 8.
     */
    private void appendImage(final BufferedImage image, final DataWriter writer) throws IOException {
        writePage(writer, image.getWidth(), image.getHeight());

        writeResources(writer);

        writeContentStream(writer, image);

        writeXObject(writer, image);

        imageCount++;
    }

    /**
     * The page object refers forward to the resources (objectCount+1) and the content stream
     * (objectCount+2). Those objects must be the next two written.
     */
    private void writePage(final DataWriter writer, final int width, final int height) throws IOException {

        addToOffsets(writer.getLength());

        pages.add(objectCount);

        final int resources = objectCount + 1;
        final int content = objectCount + 2;

        // MediaBox uses the pixel dimensions, so each pixel maps to one PDF unit.
        final String sb = toObj(objectCount) + "\n<</Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + ' ' + height + "]" +
                " /Rotate 0 /Resources " + toRef(resources) +
                " /Contents " + toRef(content) +
                ">>\n" +
                ENDOBJ;
        writer.write(sb.getBytes());
    }

    private void writeResources(final DataWriter writer) throws IOException {

        addToOffsets(writer.getLength());

        // At this point objectCount is the resources object, so objectCount+2 skips the content
        // stream and points at the image XObject written after it.
        final String sb = toObj(objectCount) + '\n' +
                "<</XObject <</Im" + imageCount + ' ' + toRef(objectCount + 2) +
                ">> >>"
                + ENDOBJ;
        writer.write(sb.getBytes());
    }

    private void writeXObject(final DataWriter writer, final BufferedImage image) throws IOException {

        addToOffsets(writer.getLength());

        byte[] pixels, alphas = null;
        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectCount)).append('\n');
        sb.append("<< /Type /XObject /Subtype /Image /Name /X");
        sb.append(" /Width ").append(image.getWidth()).append(" /Height ").append(image.getHeight());


        // The branch is chosen by raster type: alpha types also fill alphas and add an SMask
        // reference, grey types keep one channel, and every other type is converted to 8-bit RGB.
        switch (image.getType()) {

            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                alphas = new byte[image.getWidth() * image.getHeight()];
                pixels = handleIntARGB(image, alphas, sb);
                break;

            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                alphas = new byte[image.getWidth() * image.getHeight()];
                pixels = handle4ByteABGR(image, alphas, sb);
                break;

            case BufferedImage.TYPE_BYTE_BINARY:
                pixels = handleByteBinary(image, sb);
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                pixels = handleByteGray(image, sb);
                break;

            default:
                pixels = handleDefault(image, sb);
        }

        writer.write(sb.toString().getBytes());

        writer.write(STREAM.getBytes());
        writer.write(pixels);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());

        // The alpha plane is deflated here and written right after the image, because
        // handleIntARGB and handle4ByteABGR referenced it as objectCount+1.
        if (alphas != null) {
            alphas = Deflate.compress(alphas, 9);
            writeSmask(writer, image, alphas);
        }
    }

    /**
     * Fallback for any type not handled above: grabPixels yields packed RGB triples, which are
     * Flate-compressed at level 9.
     */
    private static byte[] handleDefault(final BufferedImage image, final StringBuilder sb) throws IOException {
        byte[] pixels = grabPixels(image);
        pixels = Deflate.compress(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * Raster bytes come in A, B, G, R order and are reordered to R, G, B, with a premultiplied
     * alpha divided out. The buffer must hold width * height packed 4-byte pixels.
     */
    private byte[] handle4ByteABGR(final BufferedImage image, final byte[] alphas, final StringBuilder sb) throws IOException {

        int i = 0, i2 = 0, i3 = 0;

        byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];
        final byte[] abgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final boolean premultiplied = image.isAlphaPremultiplied();
        for (int y = 0, dim = image.getWidth() * image.getHeight(); y < dim; y++) {

            // For non-premultiplied data, or zero alpha, a is 255, so colour passes through
            // unchanged. If alpha is 128 and the stored red is 64, the output is 64*255/128 = 127.
            final int a = premultiplied && abgr[i3] != 0 ? abgr[i3] & 255 : 255;
            alphas[i++] = abgr[i3]; //a
            pixels[i2++] = (byte) ((abgr[i3 + 3] & 255) * 255 / a);
            pixels[i2++] = (byte) ((abgr[i3 + 2] & 255) * 255 / a);
            pixels[i2++] = (byte) ((abgr[i3 + 1] & 255) * 255 / a);
            i3 += 4;
        }

        pixels = Deflate.compress(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        // objectCount is the XObject here, so the SMask is the object written next.
        sb.append(" /SMask ").append(toRef(objectCount + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * Each int, a premultiplied alpha divided out by the colour model, is 0xAARRGGBB, so byte 0 is
     * alpha.
     */
    private byte[] handleIntARGB(final BufferedImage image, final byte[] alphas, final StringBuilder sb) throws IOException {

        int i = 0, i2 = 0, p = 0;

        byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];
        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final ColorModel cm = image.getColorModel();

        byte[] argb;
        for (int y = 0, dim = image.getWidth() * image.getHeight(); y < dim; y++) {

            // getRGB yields 0xAARRGGBB in the default RGB model. For example, 0x80FF0000 gives
            // alpha 0x80, red 0xFF and green and blue 0.
            argb = intToBytes(cm.getRGB(pixInts[i2++]));

            alphas[i++] = argb[0];   //a

            pixels[p++] = argb[1];   //r
            pixels[p++] = argb[2];   //g
            pixels[p++] = argb[3];   //b
        }

        pixels = Deflate.compress(pixels, 9);
        sb.append(" /Length ").append(pixels.length);
        sb.append(" /SMask ").append(toRef(objectCount + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * The bits per component come from the colour model's pixel size, such as 1 for bilevel
     * images. The packed rows are written as they are, with each row starting on a byte boundary.
     */
    private static byte[] handleByteBinary(final BufferedImage image, final StringBuilder sb) throws IOException {
        byte[] pixels = grabPixels(image);
        pixels = Deflate.compress(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        sb.append(" /BitsPerComponent ").append(image.getColorModel().getPixelSize());

        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray >>\n");
        return pixels;
    }

    private static byte[] handleByteGray(final BufferedImage image, final StringBuilder sb) throws IOException {
        byte[] pixels = grabPixels(image);
        pixels = Deflate.compress(pixels, 9);

        sb.append(" /Length ").append(pixels.length);

        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * alphas is already deflated, so /Length is the compressed size. The object has the same
     * dimensions as its image, with 8-bit DeviceGray samples.
     */
    private void writeSmask(final DataWriter writer, final BufferedImage image, final byte[] alphas) throws IOException {

        addToOffsets(writer.getLength());

        final String sb = toObj(objectCount) + '\n' +
                "<< /Type /XObject /Subtype /Image /Name /X" +
                " /Width " + image.getWidth() + " /Height " + image.getHeight() +
                " /Length " + alphas.length +
                " /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n";

        writer.write(sb.getBytes());

        writer.write(STREAM.getBytes());
        writer.write(alphas);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    private void writeContentStream(final DataWriter writer, final BufferedImage image) throws IOException {
        addToOffsets(writer.getLength());

        // Scales the unit square to the image size. A 200x100 image gives "200 0 0 100 0 0 cm", so
        // the image fills the MediaBox.
        final String conSB = "q\n" + image.getWidth() + " 0 0 " + image.getHeight() + " 0 0 cm" + '\n' +
                "/Im" + imageCount + " Do\n" +
                "Q\n";

        final byte[] contents = conSB.getBytes();

        final String sb = toObj(objectCount) + '\n' + "<</Length " + contents.length + ">>\n";

        writer.write(sb.getBytes());
        writer.write(STREAM.getBytes());
        writer.write(contents);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    /**
     * Allots the next object number and records where that object starts. It must be called before
     * the object's bytes are written.
     */
    private void addToOffsets(final int position) {
        objectCount++;
        offsets.add(position);
    }

    private static String toRef(final int objNum) {
        return objNum + " 0 R";
    }

    private static String toObj(final int objNum) {
        return objNum + " 0 obj";
    }

    /**
     * Returns width*height*3 bytes in R, G, B order for colour types. For grey and binary types it
     * returns the raster's samples as they are.
     */
    private static byte[] grabPixels(final BufferedImage image) {

        byte[] raw;
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
                final WritableRaster raster = image.getRaster();
                // The raster's backing array is returned directly rather than copied.
                raw = ((DataBufferByte) raster.getDataBuffer()).getData();
                break;

            case BufferedImage.TYPE_3BYTE_BGR:
                raw = handle3ByteBGR(image);
                break;

            case BufferedImage.TYPE_INT_RGB:
                raw = handleIntRGB(image);
                break;

            case BufferedImage.TYPE_INT_BGR:
                raw = handleIntBGR(image);
                break;

            default:
                raw = handleDefault(image);
        }
        return raw;
    }

    /**
     * Draws the image onto a new INT_RGB image, whose pixels start at zero. Any alpha is dropped,
     * and transparent areas are blended over black.
     */
    private static byte[] handleDefault(final BufferedImage image) {
        byte[] raw = new byte[image.getWidth() * image.getHeight() * 3];

        final BufferedImage bImage = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);

        bImage.createGraphics().drawImage(image, 0, 0, null);
        int a = 0;
        byte[] rgb;
        final int[] pixInts = ((DataBufferInt) bImage.getRaster().getDataBuffer()).getData();
        for (int y = 0, dim = image.getWidth() * image.getHeight(); y < dim; y++) {

            rgb = intToBytes(pixInts[y]);

            raw[a++] = rgb[1];
            raw[a++] = rgb[2];
            raw[a++] = rgb[3];
        }
        return raw;
    }

    /**
     * Assumes one contiguous buffer with 3 bytes per pixel stored B, G, R, and swaps them into R,
     * G, B.
     */
    private static byte[] handle3ByteBGR(final BufferedImage image) {
        final int ih = image.getHeight();
        final int iw = image.getWidth();

        byte[] raw = new byte[ih * iw * 3];
        final byte[] pByte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        int a = 0, o = 0;

        for (int y2 = 0; y2 < ih; y2++) {
            for (int x2 = 0; x2 < iw; x2++) {
                raw[a++] = pByte[o + 2];    //r
                raw[a++] = pByte[o + 1];    //g
                raw[a++] = pByte[o];        //b
                o += 3;
            }
        }
        return raw;
    }

    /**
     * Each int is 0x00BBGGRR, so after the big-endian split byte 3 is red and byte 1 is blue.
     */
    private static byte[] handleIntBGR(final BufferedImage image) {
        final int ih = image.getHeight();
        final int iw = image.getWidth();

        byte[] raw = new byte[ih * iw * 3];

        int a = 0;

        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int o = 0, y2 = 0; y2 < ih; y2++) {
            for (int x2 = 0; x2 < iw; x2++) {

                final byte[] t = intToBytes(pixInts[o++]);

                raw[a++] = t[3];    //r
                raw[a++] = t[2];    //g
                raw[a++] = t[1];    //b
            }
        }
        return raw;
    }

    /**
     * Each int is 0x00RRGGBB, so bytes 1 to 3 are red, green and blue, and the unused top byte is
     * dropped.
     */
    private static byte[] handleIntRGB(final BufferedImage image) {
        final int ih = image.getHeight();
        final int iw = image.getWidth();
        final int dim = ih * iw;

        int a = 0;
        byte[] raw = new byte[ih * iw * 3];
        byte[] rgb;

        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int i = 0, i2 = 0; i2 < dim; i2++) {

            rgb = intToBytes(pixInts[i++]);
            raw[a++] = rgb[1];  //r
            raw[a++] = rgb[2];  //g
            raw[a++] = rgb[3];  //b
        }
        return raw;
    }

    /**
     * Splits an int most significant byte first. For example, 0x11223344 gives {0x11, 0x22, 0x33,
     * 0x44}.
     */
    private static byte[] intToBytes(final int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Fills in the two offsets reserved by init, then writes the xref table at the current
     * position. startxref points to that position.
     */
    private void writeCatalogPagesXref(final DataWriter writer) throws IOException {
        offsets.set(0, writer.getLength());

        StringBuilder sb = new StringBuilder();
        sb.append(toObj(1));
        sb.append("\n<</Type /Catalog /Pages 2 0 R>>\n");
        sb.append(ENDOBJ);
        writer.write(sb.toString().getBytes());

        offsets.set(1, writer.getLength());

        sb = new StringBuilder();
        sb.append(toObj(2));
        sb.append("\n<</Type /Pages /Kids [ ");
        for (final Integer page : pages) {
            sb.append(toRef(page)).append(' ');
        }
        sb.append("] /Count ").append(pages.size());
        sb.append(">>\n");
        sb.append(ENDOBJ);
        writer.write(sb.toString().getBytes());

        final int xrefPos = writer.getLength();

        sb = new StringBuilder();
        // The count includes the free object 0. One opaque RGB page uses six objects, so the count
        // is 7.
        sb.append("xref\n0 ").append(offsets.size() + 1)
                .append("\n0000000000 65535 f\t\n");

        for (final Integer offset : offsets) {
            // Each entry is 10 digits, a space, 5 digits, a space, a flag and two end bytes, so
            // every entry is 20 bytes long.
            sb.append(offsetTo10Digits(offset)).append(" 00000 n\t\n");
        }

        sb.append("trailer <</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>");
        sb.append("\nstartxref\n").append(xrefPos).append("\n%%EOF");

        writer.write(sb.toString().getBytes());
    }

    /**
     * Left-pads with zeros to 10 characters, so 1234 becomes "0000001234".
     */
    private static String offsetTo10Digits(final int offset) {
        final String offstr = String.valueOf(offset);
        final int len = offstr.length();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0, ii = 10 - len; i < ii; i++) {
            sb.append('0');
        }

        sb.append(offstr);
        return sb.toString();
    }

    /**
     * Follows the same sequence as the File overload, but writes to a caller-supplied stream.
     */
    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        if (image != null) {

            optimiseImage(image);

            init();

            final WriterFileBig writer = new WriterFileBig(out);

            writer.write("%PDF-1.6\n".getBytes());

            appendImage(image, writer);

            writeCatalogPagesXref(writer);

            writer.close();
        } else {
            throw new NullPointerException("BufferedImage must not be null.");
        }
    }
}
