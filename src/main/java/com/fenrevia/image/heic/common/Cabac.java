package com.fenrevia.image.heic.common;

import com.fenrevia.image.utility.ByteWriter;

/**
 * CABAC arithmetic decoder and encoder
 */
class Cabac {

    static final int[] RANGE_LPS = {
            128, 176, 208, 240, 128, 167, 197, 227, 128, 158, 187, 216, 123, 150, 178, 205,
            116, 142, 169, 195, 111, 135, 160, 185, 105, 128, 152, 175, 100, 122, 144, 166,
            95, 116, 137, 158, 90, 110, 130, 150, 85, 104, 123, 142, 81, 99, 117, 135,
            77, 94, 111, 128, 73, 89, 105, 122, 69, 85, 100, 116, 66, 80, 95, 110,
            62, 76, 90, 104, 59, 72, 86, 99, 56, 69, 81, 94, 53, 65, 77, 89,
            51, 62, 73, 85, 48, 59, 69, 80, 46, 56, 66, 76, 43, 53, 63, 72,
            41, 50, 59, 69, 39, 48, 56, 65, 37, 45, 54, 62, 35, 43, 51, 59,
            33, 41, 48, 56, 32, 39, 46, 53, 30, 37, 43, 50, 29, 35, 41, 48,
            27, 33, 39, 45, 26, 31, 37, 43, 24, 30, 35, 41, 23, 28, 33, 39,
            22, 27, 32, 37, 21, 26, 30, 35, 20, 24, 29, 33, 19, 23, 27, 31,
            18, 22, 26, 30, 17, 21, 25, 28, 16, 20, 23, 27, 15, 19, 22, 25,
            14, 18, 21, 24, 14, 17, 20, 23, 13, 16, 19, 22, 12, 15, 18, 21,
            12, 14, 17, 20, 11, 14, 16, 19, 11, 13, 15, 18, 10, 12, 15, 17,
            10, 12, 14, 16, 9, 11, 13, 15, 9, 11, 12, 14, 8, 10, 12, 14,
            8, 9, 11, 13, 7, 9, 11, 12, 7, 9, 10, 12, 7, 8, 10, 11,
            6, 8, 9, 11, 6, 7, 9, 10, 6, 7, 8, 9, 2, 2, 2, 2
    };

    private static final byte[] RENORM_TABLE = {
            6, 5, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    static final byte[] NEXT_STATE_MPS = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
            41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61, 62, 62, 63
    };

    static final byte[] NEXT_STATE_LPS = {
            0, 0, 1, 2, 2, 4, 4, 5, 6, 7,
            8, 9, 9, 11, 11, 12, 13, 13, 15, 15,
            16, 16, 18, 18, 19, 19, 21, 21, 22, 22,
            23, 24, 24, 25, 26, 26, 27, 27, 28, 29,
            29, 30, 30, 30, 31, 32, 32, 33, 33, 33,
            34, 34, 35, 35, 35, 36, 36, 36, 37, 37,
            37, 38, 38, 63
    };

    /**
     * range used by decoder
     */
    int range;

    /**
     * End value of the decoder
     */
    private int end;

    /**
     * value used by decoder
     */
    private int value;

    /**
     * Number of bits required to refill value buffer
     */
    private int bitsNeeded;

    /**
     * input bit stream
     */
    private Bitstream stream;

    /**
     * Context variables for model decoding
     */
    CtxTbl mCtxModel;

    /**
     * encoder variables
     */
    /**
     * lower end of interval
     */
    private int offset;
    /**
     * number of outstanding 1-bits
     */
    private int onesOutstanding;
    /**
     * a zero has been output at least once
     */
    private boolean zeroBorrowed;
    /**
     * bits kept temporarily while emulating startcodes
     */
    private int outReg;
    /**
     * number of bits in out register
     */
    private int bitsInOutReg;

    /**
     * Sets the stream the decoder reads from and the end of its data
     */
    void initDecoder(final Bitstream stream, final int length) {
        range = 0;
        value = 0;

        end = stream.p + length;
        this.stream = stream;
    }

    /**
     * Deferred initialization (after byte alignment)
     */
    void initDecodingEngine() {
        stream.bs = 0;
        stream.b = 0;

        final int length = end - stream.p;

        range = 510;
        bitsNeeded = 8;
        value = 0;

        if (length > 0) {
            value = stream.readU8() << 8;
            bitsNeeded -= 8;
        }
        if (length > 1) {
            value = value | stream.readU8();
            bitsNeeded -= 8;
        }
    }

    /**
     * decodeBit Decoding of a context-adaptive binary symbol, updating the model state
     *
     * @param model Struct containing the needed state and mps fields from the CtxTbl
     * @return returns 0 or 1 value based on bitstream data
     */
    int decodeBit(final Model model) {
        final int rLPS = RANGE_LPS[model.state * 4 + (range >> 6) - 4];
        int bin;
        range -= rLPS;

        int sRange = range << 7;
        if (value < sRange) {
            // MPS path
            bin = model.mps;
            model.state = NEXT_STATE_MPS[model.state];

            if (sRange < 256 << 7) {
                range = sRange >> 6;
                // renorm
                value = value << 1;
                bitsNeeded++;
                if (bitsNeeded == 0) {
                    bitsNeeded = -8;
                    if (stream.p < end) {
                        value = value | stream.readU8();
                    }
                }
            }
        } else {
            // LPS Path
            final int nBits = RENORM_TABLE[rLPS >> 3];
            value = (value - sRange) << nBits;
            range = (rLPS << nBits);

            bin = 1 - model.mps;

            if (model.state == 0) {
                model.mps = bin;
            }

            model.state = NEXT_STATE_LPS[model.state];
            bitsNeeded = bitsNeeded + nBits;

            if (bitsNeeded >= 0) {
                if (stream.p < end) {
                    value = value | stream.readU8() << bitsNeeded;
                }
                bitsNeeded = bitsNeeded - 8;
            }
        }
        return bin;
    }

    /**
     * decodeTermBit Decoding of a binary symbol for values that are terminated
     */
    int decodeTermBit() {
        range -= 2;

        int sRange = range << 7;
        if (value >= sRange) {
            return 1;
        } else {
            // renorm
            if (sRange < 256 << 7) {
                range = sRange >> 6;
                value = value * 2;
                bitsNeeded++;
                if (bitsNeeded == 0) {
                    bitsNeeded = -8;
                    if (stream.p < end) {
                        value = value + stream.readU8();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * decodeBypass Decoding of a binary symbol for values with an equal
     * probability of being 1 or 0
     */
    int decodeBypass() {
        value = value << 1;
        bitsNeeded++;

        if (bitsNeeded >= 0) {
            if (end > stream.p) {
                bitsNeeded = -8;
                value = value | stream.readU8();
            }
        }

        final int baseRange = range << 7;
        if (value >= baseRange) {
            value = value - baseRange;
            return 1;
        }
        return 0;
    }

    /**
     * decodeBypassTU truncated unary decoding of bypass bins
     *
     * @param cMax the max value of the range
     * @return number of 1 bins read before a 0, at most cMax
     */
    int decodeBypassTU(int cMax) {
        for (int i = 0; i < cMax; i++) {
            final int bit = decodeBypass();
            if (bit == 0) {
                return i;
            }
        }

        return cMax;
    }

    /**
     * decodeBypassFL fixed length decoding of bypass bins
     *
     * @param nBits the number of bits required to represent the value
     * @return integer representation of the nbits in the stream
     */
    int decodeBypassFL(int nBits) {
        int v = 0;
        for (int i = 0; i < nBits; i++) {
            final int bit = decodeBypass();
            v = (v << 1) | bit;
        }

        return v;
    }

    /**
     * decodeBypassEGK implementation of decoding k-th order Exp-Golomb code
     *
     * @param k order of the code
     * @return decoded value
     */
    int decodeBypassEGK(int k) {
        int base = 0;
        int n = k;
        do {
            final int bit = decodeBypass();
            if (bit == 0) {
                return base + decodeBypassFL(n);
            } else {
                base += 1 << n;
                n++;
            }
        } while (n != k + 32);

        return 0;
    }


    /**
     * Output buffer for encoded data
     */
    private ByteWriter out = new ByteWriter();

    /**
     * Context variable for model encoding
     */
    private Model[] models;

    /**
     * Store two previous bytes that are output for emulation byte detection
     */
    private int p1 = -1;
    private int p2 = -1;

    /**
     * Initialises the encoder interval, its outstanding bits and its first-bit flag
     */
    void init_CABAC() {
        this.range = 510;
        offset = 0;
        onesOutstanding = 0;
        zeroBorrowed = false;
    }

    void writeUE(int value) {
        int nLeadingZeros = 0;
        int base = 0;
        int ran = 1;
        while (value >= base + ran) {
            base += ran;
            ran <<= 1;
            nLeadingZeros++;
        }

        write_bits((1 << nLeadingZeros) | (value - base), 2 * nLeadingZeros + 1);
    }

    void writeSE(int value) {
        if (value == 0) {
            write_bits(1, 1);
        } else if (value > 0) {
            writeUE(2 * value - 1);
        } else {
            writeUE(-2 * value);
        }
    }

    /**
     * hint - 7.3.2.11 (RBSP trailing bits syntax)
     */
    final void add_trailing_bits() {
        write_bits(1, 1);
        if (bitsInOutReg != 0) {
            int nZeros = 8 - bitsInOutReg;
            write_bits(0, nZeros);
        }
    }

    void write_bit(int v) {
        putBit(v & 1);
    }

    void write_bits(int value, int nBits) {
        while (nBits > 0) {
            nBits--;
            int bit = (value >> nBits) & 1;
            putBit(bit);
        }
    }


    void set_context_models(CtxTbl tbl) {
        this.models = tbl.models;
    }

    /**
     * Encodes a bin using the context model at ctxId
     */
    void write_CABAC_bit(final int ctxId, final int bit) {
        final Model model = models[ctxId];

        final int rangeLPS = RANGE_LPS[model.state * 4 + (range >> 6) - 4];
        range -= rangeLPS;

        if (bit != model.mps) {
            offset += range;
            range = rangeLPS;
            if (model.state == 0) {
                model.mps = 1 - model.mps;
            }
            model.state = NEXT_STATE_LPS[model.state];
        } else {
            model.state = NEXT_STATE_MPS[model.state];
        }

        renormalize();
    }

    /**
     * Encodes a bin with equal probability of being 0 or 1
     */
    void write_CABAC_bypass(final int bit) {
        offset <<= 1;
        if (bit == 1) {
            offset += range;
        }

        if (offset >= 1024) {
            flushOutstanding(1);
            offset -= 1024;
        } else if (offset >= 512) {
            offset -= 512;
            onesOutstanding++;
        } else {
            flushOutstanding(0);
        }
    }

    /**
     * Encodes a terminating bin
     */
    void write_CABAC_term_bit(final int bit) {
        range -= 2;
        if (bit == 0) {
            renormalize();
        } else {
            offset += range;
            range = 2;

            renormalize();
            flushOutstanding((offset >> 9) & 1);
            write_bits(((offset >> 7) & 3) | 1, 2);
        }
    }

    /**
     * Flushes the remaining interval bits and the stop bit
     */
    void finishEncoding() {
        flushOutstanding((offset >> 9) & 1);
        putBit((offset >> 8) & 1);
        stuffBits();
    }

    /**
     * Renormalizes the interval, writing out bits that are determined
     */
    private void renormalize() {
        while (range < 256) {
            if (offset < 256) {
                flushOutstanding(0);
            } else if (offset < 512) {
                offset -= 256;
                onesOutstanding++;
            } else {
                offset &= 0x1ff;
                flushOutstanding(1);
            }

            range <<= 1;
            offset <<= 1;
        }
    }

    private void flushOutstanding(final int bit) {
        if (zeroBorrowed) {
            putBit(bit);
        }

        /**
         * output 1 - bit
         */
        int oneMinusBit = 1 - bit;
        while (onesOutstanding > 0) {
            putBit(oneMinusBit);
            onesOutstanding--;
        }

        zeroBorrowed = true;
    }

    private void putBit(int bit) {
        outReg = (outReg << 1) | bit;
        bitsInOutReg++;

        if (bitsInOutReg == 8) {
            if (p1 == 0 && p2 == 0 && (outReg & 3) == outReg) {
                // insert emulation prevention byte after 00 00
                p2 = p1;
                p1 = 3;
                out.putByte((byte) 3);
            }

            out.putByte((byte) outReg);
            p2 = p1;
            p1 = outReg;
            outReg = 0;
            bitsInOutReg = 0;
        }
    }

    private void stuffBits() {
        if (bitsInOutReg == 0) {
            // Byte aligned - output stop bit followed by zeroes
            out.putByte((byte) 0x80);
        } else {
            // Not aligned - one bit followed by zeroes until byte aligned
            outReg = (outReg << 1) | 1;
            outReg <<= 8 - (bitsInOutReg + 1);
            out.putByte((byte) outReg);
            outReg = 0;
            bitsInOutReg = 0;
        }
    }

    void write_CABAC_TU_bypass(final int val, final int cMax) {
        for (int i = 0; i < val; i++) {
            write_CABAC_bypass(1);
        }

        if (val < cMax) {
            write_CABAC_bypass(0);
        }
    }

    /**
     * hint - 9.3.4.4 (fixed length binarization process)
     */
    void write_CABAC_FL_bypass(final int val, int nBits) {
        while (nBits > 0) {
            nBits--;
            write_CABAC_bypass((val >> nBits) & 1);
        }
    }

    void skip_bits(int nBits) {
        while (nBits >= 8) {
            write_bits(0, 8);
            nBits = nBits - 8;
        }

        if (nBits > 0) {
            write_bits(0, nBits);
        }
    }

    byte[] getEncodedData() {
        return out.toArray();
    }

    void reset() {
        out = new ByteWriter();
        outReg = bitsInOutReg = 0;
        p1 = p2 = -1;
        init_CABAC();
    }

}
