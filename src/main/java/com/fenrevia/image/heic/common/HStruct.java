package com.fenrevia.image.heic.common;

import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the HEIF structure of a HEIC file (ISO/IEC 23008-12): its items with their locations,
 * properties and references, and turns the coded items into RGB images.
 */
public final class HStruct {

    /** Kr and Kb by matrix_coefficients (H.273); a code without its own pair uses BT.601. */
    private static final double[][] KRKB = {{0.299, 0.114}, {0.2126, 0.0722}, {0.299, 0.114}, {0.299, 0.114},
        {0.3, 0.11}, {0.299, 0.114}, {0.299, 0.114}, {0.212, 0.087}, {0.299, 0.114}, {0.2627, 0.0593},
        {0.2627, 0.0593}};

    private final DataReader reader;

    private int primary;

    /** payload start of the idat box */
    private int idat;

    /** item id to item type */
    private final Map<Integer, String> types = new HashMap<>();

    /** item id to its construction method, then offset and length of each extent */
    private final Map<Integer, int[]> locations = new HashMap<>();

    /** reference type to its entries: the from item, then the to items */
    private final Map<String, List<int[]>> refs = new HashMap<>();

    /** ipco children in order: their types (colr with its colour type appended) and payload spans */
    private final List<String> propTypes = new ArrayList<>();

    private final List<int[]> propSpans = new ArrayList<>();

    /** item id to the 1-based ipco indices of its properties */
    private final Map<Integer, int[]> associations = new HashMap<>();

    private HStruct(final DataReader reader) throws IOException {
        this.reader = reader;
        reader.moveTo(4);
        if (!"ftyp".equals(fourcc())) {
            throw new IOException("Not a HEIF file: no ftyp box");
        }
        boxes("", 0, reader.getLength());
    }

    /**
     * @return the primary image, rotated as its irot says
     */
    public static BufferedImage read(final DataReader reader) throws IOException {
        final HStruct heif = new HStruct(reader);
        return heif.image(heif.primary);
    }

    /**
     * @return the image a thmb reference ties to the primary image, or null when there is none
     */
    public static BufferedImage readThumbnail(final DataReader reader) throws IOException {
        final HStruct heif = new HStruct(reader);
        final int thumb = heif.source("thmb", heif.primary, null);
        return thumb < 0 ? null : heif.image(thumb);
    }

    /**
     * @return the Exif item describing the primary image, or an empty model when there is none
     */
    public static Exif readExif(final DataReader reader) throws IOException {
        final HStruct heif = new HStruct(reader);
        final int exif = heif.source("cdsc", heif.primary, "Exif");
        return Exif.readExif(exif < 0 ? null : heif.data(exif));
    }

    /**
     * @return the width and height of the primary image after its rotation
     */
    public static Rectangle readDimension(final DataReader reader) throws IOException {
        final HStruct heif = new HStruct(reader);
        final boolean turned = (heif.turns(heif.primary) & 1) == 1;
        reader.moveTo(heif.property(heif.primary, "ispe")[0] + 4);
        final int w = reader.getU32();
        final int h = reader.getU32();
        return turned ? new Rectangle(h, w) : new Rectangle(w, h);
    }

    private String fourcc() throws IOException {
        final byte[] b = new byte[4];
        reader.read(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private int id(final boolean wide) throws IOException {
        return wide ? reader.getU32() : reader.getU16();
    }

    /** Reads an iloc field of size bytes (0, 4 or 8; an 8-byte value keeps its low half). */
    private int number(final int size) throws IOException {
        if (size == 8) {
            reader.getU32();
        }
        return size == 0 ? 0 : reader.getU32();
    }

    private void boxes(final String parent, final int start, final int end) throws IOException {
        int p = start;
        while (p + 8 <= end) {
            reader.moveTo(p);
            int size = reader.getU32();
            final String type = fourcc();
            int body = p + 8;
            if (size == 1) {
                reader.getU32();
                size = reader.getU32();
                body += 8;
            } else if (size == 0) {
                size = end - p;
            }
            if ("ipco".equals(parent)) {
                propTypes.add("colr".equals(type) ? type + fourcc() : type);
                propSpans.add(new int[]{body, p + size});
            } else {
                box(type, body, p + size);
            }
            p += size;
        }
    }

    private void box(final String type, final int body, final int end) throws IOException {
        switch (type) {
            case "meta":
                boxes(type, body + 4, end);
                break;
            case "iprp":
            case "ipco":
                boxes(type, body, end);
                break;
            case "iinf":
                boxes(type, body + (reader.getU8() == 0 ? 6 : 8), end);
                break;
            case "infe": {
                final int v = reader.getU32() >>> 24;
                if (v >= 2) {
                    final int item = id(v > 2);
                    reader.getU16();
                    types.put(item, fourcc());
                }
                break;
            }
            case "pitm":
                primary = id(reader.getU32() >>> 24 > 0);
                break;
            case "idat":
                idat = body;
                break;
            case "iloc": {
                final int v = reader.getU32() >>> 24;
                final int sizes = reader.getU16();
                for (int n = id(v > 1); n > 0; n--) {
                    final int item = id(v > 1);
                    final int method = v > 0 ? reader.getU16() & 15 : 0;
                    reader.getU16();
                    final int base = number(sizes >> 4 & 15);
                    final int[] loc = new int[1 + 2 * reader.getU16()];
                    loc[0] = method;
                    for (int e = 1; e < loc.length; e += 2) {
                        if (v > 0) {
                            number(sizes & 15);
                        }
                        loc[e] = base + number(sizes >> 12);
                        loc[e + 1] = number(sizes >> 8 & 15);
                    }
                    locations.put(item, loc);
                }
                break;
            }
            case "iref": {
                final boolean wide = reader.getU32() >>> 24 > 0;
                while (reader.getPosition() < end) {
                    reader.getU32();
                    final String ref = fourcc();
                    final int from = id(wide);
                    final int[] entry = new int[1 + reader.getU16()];
                    entry[0] = from;
                    for (int k = 1; k < entry.length; k++) {
                        entry[k] = id(wide);
                    }
                    refs.computeIfAbsent(ref, k -> new ArrayList<>()).add(entry);
                }
                break;
            }
            case "ipma": {
                final int vf = reader.getU32();
                for (int n = reader.getU32(); n > 0; n--) {
                    final int item = id(vf >>> 24 > 0);
                    final int[] a = new int[reader.getU8()];
                    for (int k = 0; k < a.length; k++) {
                        a[k] = (vf & 1) != 0 ? reader.getU16() & 0x7fff : reader.getU8() & 0x7f;
                    }
                    associations.put(item, a);
                }
                break;
            }
            default:
        }
    }

    /** @return the payload span of the item's first property of this type, or null */
    private int[] property(final int item, final String type) {
        for (final int i : associations.getOrDefault(item, new int[0])) {
            if (i > 0 && type.equals(propTypes.get(i - 1))) {
                return propSpans.get(i - 1);
            }
        }
        return null;
    }

    /** @return the first item whose reference of this type points to item to (and is of item type kind), or -1 */
    private int source(final String type, final int to, final String kind) {
        for (final int[] ref : refs.getOrDefault(type, List.of())) {
            for (int k = 1; k < ref.length; k++) {
                if (ref[k] == to && (kind == null || kind.equals(types.get(ref[0])))) {
                    return ref[0];
                }
            }
        }
        return -1;
    }

    /** @return the item's irot angle in quarter turns anticlockwise */
    private int turns(final int item) throws IOException {
        final int[] irot = property(item, "irot");
        if (irot == null) {
            return 0;
        }
        reader.moveTo(irot[0]);
        return reader.getU8() & 3;
    }

    private byte[] data(final int item) throws IOException {
        final int[] loc = locations.get(item);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int e = 1; e < loc.length; e += 2) {
            final byte[] b = new byte[loc[e + 1]];
            reader.moveTo((loc[0] == 1 ? idat : 0) + loc[e]);
            reader.read(b);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** Decodes a coded item: hvcC's parameter sets, then the item's length-prefixed NAL units. */
    private Picture picture(final int item) throws IOException {
        final int[] hvcc = property(item, "hvcC");
        if (hvcc == null) {
            throw new IOException("HEIF item type " + types.get(item) + " is not supported");
        }
        reader.moveTo(hvcc[0] + 21);
        final int prefix = (reader.getU8() & 3) + 1;
        final List<byte[]> nals = new ArrayList<>();
        for (int a = reader.getU8(); a > 0; a--) {
            reader.getU8();
            for (int n = reader.getU16(); n > 0; n--) {
                final byte[] nal = new byte[reader.getU16()];
                reader.read(nal);
                nals.add(nal);
            }
        }
        final byte[] d = data(item);
        int p = 0;
        while (p < d.length) {
            int len = 0;
            for (int k = 0; k < prefix; k++) {
                len = len << 8 | d[p++] & 255;
            }
            nals.add(Arrays.copyOfRange(d, p, p + len));
            p += len;
        }
        return Hevc.decode(nals);
    }

    /**
     * Decodes an hvc1 item, or a grid from its dimg tiles in order (each with its own colour
     * properties), cropped to the grid's size; then rotates it as its irot says.
     */
    private BufferedImage image(final int item) throws IOException {
        BufferedImage img;
        if ("grid".equals(types.get(item))) {
            final DataByteBig grid = new DataByteBig(data(item));
            final boolean wide = (grid.getU16() & 1) != 0;
            grid.getU8();
            final int cols = grid.getU8() + 1;
            final int w = wide ? grid.getU32() : grid.getU16();
            img = new BufferedImage(w, wide ? grid.getU32() : grid.getU16(), BufferedImage.TYPE_INT_RGB);
            for (final int[] ref : refs.getOrDefault("dimg", List.of())) {
                for (int k = 1; ref[0] == item && k < ref.length; k++) {
                    final Picture tile = picture(ref[k]);
                    paint(tile, property(ref[k], "colrnclx"), img, (k - 1) % cols * tile.width,
                            (k - 1) / cols * tile.height);
                }
            }
        } else {
            final Picture pic = picture(item);
            img = new BufferedImage(pic.width, pic.height, BufferedImage.TYPE_INT_RGB);
            paint(pic, property(item, "colrnclx"), img, 0, 0);
        }
        for (int turn = turns(item); turn > 0; turn--) {
            final BufferedImage r = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    r.setRGB(y, img.getWidth() - 1 - x, img.getRGB(x, y));
                }
            }
            img = r;
        }
        return img;
    }

    /**
     * Converts pic to RGB into img at (x0, y0), cropped to img: the matrix and range of nclx, else of
     * the VUI, else BT.601 full range; chroma upsampled by nearest sample; samples scaled to 8 bits.
     */
    private void paint(final Picture pic, final int[] nclx, final BufferedImage img, final int x0, final int y0)
            throws IOException {
        int matrix = pic.matrix;
        boolean full = matrix < 0 || pic.fullRange;
        if (nclx != null) {
            reader.moveTo(nclx[0] + 8);
            matrix = reader.getU16();
            full = reader.getU8() >> 7 == 1;
        }
        final double[] k = matrix >= 0 && matrix < KRKB.length ? KRKB[matrix] : KRKB[0];
        final double kr = k[0];
        final double kb = k[1];
        final double kg = 1 - kr - kb;
        final double ym = (full ? 1 : 255.0 / 219) / (1 << pic.bitDepth - 8);
        final int yo = full ? 0 : 16 << pic.bitDepth - 8;
        final double cm = (full ? 1 : 255.0 / 224) / (1 << pic.bitDepthC - 8);
        final int half = 1 << pic.bitDepthC - 1;
        final int cw = pic.width + 1 >> 1;
        final int[] rgb = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        final int w = Math.min(pic.width, img.getWidth() - x0);
        final int h = Math.min(pic.height, img.getHeight() - y0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final double l = (pic.y[y * pic.width + x] - yo) * ym;
                int r = clip(l);
                int g = r;
                int b = r;
                if (pic.chromaFormat != 0) {
                    final int c = (y >> 1) * cw + (x >> 1);
                    final double u = (pic.cb[c] - half) * cm;
                    final double v = (pic.cr[c] - half) * cm;
                    r = clip(l + 2 * (1 - kr) * v);
                    g = clip(l - (2 * kb * (1 - kb) * u + 2 * kr * (1 - kr) * v) / kg);
                    b = clip(l + 2 * (1 - kb) * u);
                }
                rgb[(y0 + y) * img.getWidth() + x0 + x] = r << 16 | g << 8 | b;
            }
        }
    }

    private static int clip(final double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
