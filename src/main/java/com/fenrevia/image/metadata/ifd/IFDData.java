package com.fenrevia.image.metadata.ifd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one Image File Directory, with the values the decoders use picked out.
 */
public class IFDData {

    /**
     * true when the data the IFD came from is little endian
     */
    public boolean isLittle;

    /**
     * offset of the next IFD, 0 for the last
     */
    public int nextIFD;

    /**
     * value of the Compression tag, 0 when absent
     */
    public int compressionType;

    /**
     * offset and length of an embedded JPEG (tags 513 and 514)
     */
    public int jpegIFOffset, jpegIFLength;

    /**
     * the JPEGTables tag, null when absent
     */
    public byte[] jpegTables;

    /**
     * every entry in file order: tag to its value (String, int[] or byte[])
     */
    public final Map<Integer, Object> entries = new LinkedHashMap<>();

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IFD\n");
        for (final Map.Entry<Integer, Object> e : entries.entrySet()) {
            final IFDKeys key = IFDKeys.getIFDKey(e.getKey());
            sb.append(key == IFDKeys.JDELI_UNSUPPORTED ? "Tag " + e.getKey() : key.name()).append(" = ");
            final Object v = e.getValue();
            sb.append(v instanceof int[] ? java.util.Arrays.toString((int[]) v)
                    : v instanceof byte[] ? ((byte[]) v).length + " bytes" : v).append('\n');
        }
        return sb.toString();
    }
}
