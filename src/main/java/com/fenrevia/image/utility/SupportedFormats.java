/*
 * Central registry of image formats: it lists which file extensions can be encoded or decoded,
 * maps extension strings to OutputFormat values, and builds the encoder and the default options
 * object for each format. The static block fills the tables once at class load, picking the longer
 * decoder list only when a JDeli class file is found through the class loader. A name resolved by
 * getEnumFromString can feed getEncoderOptions, whose result getEncoder takes along with the same
 * format.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.bmp.BmpEncoder;
import com.fenrevia.image.bmp.options.BmpEncoderOptions;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.heic.HeicEncoder;
import com.fenrevia.image.heic.options.HeicEncoderOptions;
import com.fenrevia.image.jpeg.JpegEncoder;
import com.fenrevia.image.jpeg.options.JpegEncoderOptions;
import com.fenrevia.image.jpeg2000.Jpeg2000Encoder;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.image.pdf.options.PdfEncoderOptions;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.png.options.PngEncoderOptions;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;
import com.fenrevia.image.webp.WebpEncoder;
import com.fenrevia.image.webp.options.WebpEncoderOptions;

import javax.imageio.ImageWriteParam;
import java.util.Locale;

public final class SupportedFormats {
    /**
     * Each inner array groups the extensions that name one format.
     */
    private static final String[][] supportedEncoders;
    private static String[][] supportedDecoders;
    /**
     * Each row starts with an OutputFormat followed by the lowercase extensions mapping to it;
     * getEnumFromString relies on that first position.
     */
    private static final Object[][] enumFromString;

    static {
        final ClassLoader loader = SupportedFormats.class.getClassLoader();
        final String jdeliClassPath = "com/fenrevia/image/JDeli.class";
        // Looks the class file up as a resource instead of loading it, so the class is not
        // initialised and its absence only yields null.
        final boolean isJDeliPresent = loader.getResource(jdeliClassPath) != null;
        if (isJDeliPresent) {
            supportedDecoders = new String[][]{{"bmp"}, {"dcm"}, {"emf"}, {"gif"}, {"heic", "heif"}, {"jpx", "jp2"}, {"jpeg", "jpg"}, {"png"}, {"psd"}, {"sgi", "rgb"}, {"tif", "tiff"}, {"webp"}, {"wmf"}};
        } else {
            supportedDecoders = new String[][]{{"bmp"}, {"gif"}, {"jpx", "jp2"}, {"jpeg", "jpg"}, {"png"}, {"tif", "tiff"}};
        }

        supportedEncoders = new String[][]{{"bmp"}, {"heic", "heif"}, {"jpeg", "jpg"}, {"jpx", "jp2"}, {"pdf"}, {"png"}, {"tif", "tiff"}, {"webp"}};
        enumFromString = new Object[][]{{OutputFormat.BMP, "bmp"}, {OutputFormat.HEIC, "heic", "heif"}, {OutputFormat.JPEG, "jpeg", "jpg"}, {OutputFormat.JPEG2000, "jpx", "jp2"}, {OutputFormat.PDF, "pdf"}, {OutputFormat.PNG, "png"}, {OutputFormat.TIFF, "tif", "tiff"}, {OutputFormat.WEBP, "webp"}};
    }

    /**
     * Holds only static members, so the private constructor blocks instantiation.
     */
    private SupportedFormats() {
    }

    /**
     * Builds the encoder for format, passing options through. A null format throws
     * NullPointerException from the enum switch; an unlisted value returns null.
     */
    public static Encoder getEncoder(final OutputFormat format, final EncoderOptions options) {
        switch (format) {
            case BMP:
                return new BmpEncoder(options);
            case HEIC:
                return new HeicEncoder(options);
            case JPEG:
                return new JpegEncoder(options);
            case JPEG2000:
                return new Jpeg2000Encoder(options);
            case PDF:
                return new PdfEncoder(options);
            case PNG:
                return new PngEncoder(options);
            case TIFF:
                // Unlike the other cases, TIFF casts options, so passing any other options type
                // throws ClassCastException.
                return new TiffEncoder((TiffEncoderOptions) options);
            case WEBP:
                return new WebpEncoder(options);
            default:
                return null;
        }
    }

    /**
     * Returns a fresh options object with its defaults for format, or null for an unlisted value;
     * the ImageWriteParam overload falls back to this.
     */
    public static EncoderOptions getEncoderOptions(final OutputFormat format) {
        switch (format) {
            case BMP:
                return new BmpEncoderOptions();
            case HEIC:
                return new HeicEncoderOptions();
            case JPEG:
                return new JpegEncoderOptions();
            case JPEG2000:
                return new Jpeg2000EncoderOptions();
            case PDF:
                return new PdfEncoderOptions();
            case PNG:
                return new PngEncoderOptions();
            case TIFF:
                return new TiffEncoderOptions();
            case WEBP:
                return new WebpEncoderOptions();
            default:
                return null;
        }
    }

    /**
     * Returns the shared static array itself, so a caller changing it changes what later lookups
     * see.
     */
    public static String[][] getSupportedImageEncoders() {
        return supportedEncoders;
    }

    public static String[][] getSupportedImageDecoders() {
        return supportedDecoders;
    }

    /**
     * Matches case-insensitively against every extension, so "JPG" matches "jpg"; null or empty
     * input returns false. Returns as soon as one group holds a match.
     */
    public static boolean hasEncoderSupportForImageFormat(String format) {
        boolean formatFound = false;
        if (format != null && !format.isEmpty()) {
            for (String[] supportedAlternative : supportedEncoders) {
                for (String supported : supportedAlternative) {
                    if (supported.equalsIgnoreCase(format)) {
                        formatFound = true;
                        break;
                    }
                }

                if (formatFound) {
                    return formatFound;
                }
            }
        }
        return formatFound;
    }

    /**
     * Same matching as the encoder check, but only the inner loop breaks, so the scan goes on
     * through the remaining groups; the result is the same.
     */
    public static boolean hasDecoderSupportForImageFormat(String format) {
        boolean formatFound = false;
        if (format != null && !format.isEmpty()) {
            for (String[] supportedAlternative : supportedDecoders) {
                for (String supported : supportedAlternative) {
                    if (supported.equalsIgnoreCase(format)) {
                        formatFound = true;
                        break;
                    }
                }
            }
        }
        return formatFound;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the default locale, then
     * returns the first element of the matching row: "JPG" becomes "jpg" and yields JPEG. Null,
     * empty or unknown names return null.
     */
    public static OutputFormat getEnumFromString(String format) {
        if (format != null && !format.isEmpty()) {
            format = format.toLowerCase(Locale.ROOT);
            for (Object[] supported : enumFromString) {
                for (Object entry : supported) {
                    // The first element of each row is an OutputFormat, which never equals a
                    // String, so only the extension entries can match.
                    if (entry.equals(format)) {
                        return (OutputFormat) supported[0];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets default EncoderOptions to use with this encoder
     *
     * @param param  used to read the settings from if applicable
     * @param output the encoding type to expect
     * @return default EncoderOptions settings
     */
    public static EncoderOptions getEncoderOptions(final ImageWriteParam param, final OutputFormat output) {

        //check if ImageWriteParam has specified options
        if (param.getCompressionMode() == ImageWriteParam.MODE_EXPLICIT) {
            // Only MODE_EXPLICIT carries settings to copy; every other mode falls through to the
            // defaults at the end.
            switch (output) {
                case JPEG:
                    final JpegEncoderOptions options = new JpegEncoderOptions();
                    // Compression quality is a float from 0 to 1, scaled to percent and truncated:
                    // 0.755 gives 75.
                    options.setQuality((int) (param.getCompressionQuality() * 100));
                    return options;
                case JPEG2000:
                    final Jpeg2000EncoderOptions options2000 = new Jpeg2000EncoderOptions();
                    options2000.setQuality((int) (param.getCompressionQuality() * 100));
                    return options2000;
                case PNG:
                    final PngEncoderOptions optionsPNG = new PngEncoderOptions();
                    if (param.getCompressionType() != null && !param.getCompressionType().isEmpty()) {
                        // The type name is uppercased with Locale.ROOT and must match a
                        // PngCompressionFormat constant exactly; any other name makes valueOf
                        // throw IllegalArgumentException.
                        optionsPNG.setCompressionFormat(PngCompressionFormat.valueOf(param.getCompressionType().toUpperCase(Locale.ROOT)));
                    }
                    return optionsPNG;
                case TIFF:
                    final TiffEncoderOptions optionsTiff = new TiffEncoderOptions();
                    if (param.getCompressionType() != null && !param.getCompressionType().isEmpty()) {
                        // "deflate_better_speed" becomes DEFLATE_BETTER_SPEED; names outside
                        // TiffCompressionFormat make valueOf throw IllegalArgumentException. With
                        // no type set, the DEFLATE_BETTER_COMPRESSION default of
                        // TiffEncoderOptions stays.
                        optionsTiff.setCompressionFormat(TiffCompressionFormat.valueOf(param.getCompressionType().toUpperCase(Locale.ROOT)));
                    }
                    return optionsTiff;
                case WEBP:
                    final WebpEncoderOptions optionsWebp = new WebpEncoderOptions();
                    optionsWebp.setQuality((int) (param.getCompressionQuality() * 100));
                    return optionsWebp;
                // HEIC, PDF and BMP read nothing from param and get the plain defaults.
                case HEIC:
                case PDF:
                default:
                    return SupportedFormats.getEncoderOptions(output);
            }
        }
        //use defaults
        return SupportedFormats.getEncoderOptions(output);

    }

}
