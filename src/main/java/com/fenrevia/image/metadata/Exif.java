package com.fenrevia.image.metadata;

import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.metadata.ifd.IFDData;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataByteLittle;
import com.fenrevia.image.utility.DataReader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jpedal.utils.LogWriter;

/**
 * Exchangeable Image File Format model which decodes all sections of the header and stores details for later access
 */
public final class Exif {

    private final List<IFDData> ifdDataList = new ArrayList<>();

    private final List<BufferedImage> ifdImages = new ArrayList<>();

    public List<IFDData> getIfdDataList() {
        return this.ifdDataList;
    }

    public List<BufferedImage> getIfdImages() {
        return this.ifdImages;
    }

    private Exif() {

    }

    /**
     * Returns an empty model when data is null, shorter than 4 bytes, or the eight-byte header
     * falls outside the array. An IFD chain that comes back to an offset it has read ends there.
     * An image that fails to decode is logged and skipped, so ifdImages can hold fewer entries
     * than ifdDataList.
     */
    public static Exif readExif(final byte[] data) throws IOException {

        final Exif exif = new Exif();

        if (data == null || data.length < 4) {
            return exif;
        }

        DataReader reader;

        int exifLen = 4;  //size of the leading length field
        int offset = 0;   //data offset

        //data starting with a byte order marker has no header to skip
        if (((data[0] & 255) << 8 | data[1] & 255) == 0x4d4d || ((data[0] & 255) << 8 | data[1] & 255) == 0x4949) {
            reader = new DataByteBig(data);
            exifLen = 0;
        } else {
            // Without a leading byte order marker, the first four bytes are a big-endian offset to
            // the TIFF header, counted from just after that length field.
            reader = new DataByteBig(data);
            offset = reader.getU32();

            // A zero offset followed by "Exif" skips the six-byte identifier, so the header starts
            // at 4 + 6 = 10.
            if (offset == 0 && data.length > 7 && data[4] == 'E' && data[5] == 'x' && data[6] == 'i' && data[7] == 'f') {
                offset = 6;
            }

            reader.skip(offset);
        }

        offset += exifLen;

        // The eight-byte header (byte order marker, version and first IFD offset) must fit.
        if (offset < 0 || offset > data.length - 8) {
            return exif;
        }

        //little or big endian - copy array to new to work correctly
        final byte[] in = new byte[data.length - offset];
        // The header is copied to index 0 because IFD offsets count from the byte order marker.
        System.arraycopy(data, offset, in, 0, in.length);

        final int h1 = in[0] & 255;
        final int h2 = in[1] & 255;
        // "MM" selects big endian; any other marker, including "II", is read as little endian.
        if (h1 == 'M' && h2 == 'M') {
            reader = new DataByteBig(in);
        } else {
            reader = new DataByteLittle(in);
        }

        //skip byte order marker
        reader.skip(2);

        // The two-byte TIFF version field is read and not checked.
        reader.getU16();

        int startOffset = reader.getU32();
        // Follows the chain of IFDs until a zero next offset, one at or past the end of the
        // buffer, or one already read.
        final Set<Integer> read = new HashSet<>();
        while (startOffset != 0 && startOffset < reader.getLength() && read.add(startOffset)) {

            final IFDData ifdData = TiffDecoder.getIFD(reader, startOffset);
            ifdData.isLittle = h1 == 'I';
            exif.ifdDataList.add(ifdData);

            startOffset = ifdData.nextIFD;

            //try and grab image - skip if fails
            try {

                // Compression 6 is old-style JPEG. The bounds test is written as a subtraction so
                // offset plus length cannot overflow.
                if (ifdData.compressionType == 6 && ifdData.jpegIFLength > 0 && ifdData.jpegIFOffset >= 0
                        && ifdData.jpegIFLength <= reader.getLength() - ifdData.jpegIFOffset) {

                    final byte[] d = new byte[ifdData.jpegIFLength];

                    // The reader position is saved and restored so the JPEG read does not disturb
                    // the reader's state.
                    final int pos = reader.getPosition();
                    reader.moveTo(ifdData.jpegIFOffset);
                    reader.read(d);

                    final BufferedImage img = handleJpegTechNote(ifdData, d);
                    if (img != null) {
                        exif.ifdImages.add(img);
                    }

                    reader.moveTo(pos);
                }
            } catch (final Exception e) {
                LogWriter.writeLog("Error reading IFD data " + e);
            }
        }

        reader.close();

        return exif;
    }

    /**
     * Prepends the JPEG tables if present and decodes the JPEG data
     *
     * @param ifdData     data for <br>IFD</br> stored in EXIF header
     * @param countedData raw JPEG data of the IFD
     * @return jpeg image
     * @throws Exception if the JPEG data cannot be decoded
     */
    private static BufferedImage handleJpegTechNote(final IFDData ifdData, byte[] countedData) throws Exception {

        // When tables are present, the first two bytes of the image data are dropped in the join.
        // For example, 100 bytes of tables and 500 of data give a 598-byte stream.
        if (ifdData.jpegTables != null) {

            final int tablesLen = ifdData.jpegTables.length;

            final byte[] temp = new byte[tablesLen + countedData.length - 2];
            System.arraycopy(ifdData.jpegTables, 0, temp, 0, tablesLen);
            System.arraycopy(countedData, 2, temp, tablesLen, countedData.length - 2);
            countedData = temp;
        }
        final JpegDecoder jpg = new JpegDecoder();
        return jpg.read(countedData);
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();

        for (final IFDData ifd : ifdDataList) {
            str.append(ifd);
        }

        return str.toString();
    }
}
