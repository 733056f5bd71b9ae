package com.fenrevia.image.heic.common;

/**
 * Bitstream class that provides functions allowing you to read from a byte[] one bit at a time.
 */
class Bitstream {

    final byte[] data;

    /**
     * Offset from start of byte[]
     */
    int p;

    /**
     * Number of bits currently buffered and not yet consumed
     */
    int bs;

    /**
     * Bit buffer used in reading bitstream
     */
    int b;

    /**
     * Store two previously read bytes for emulation byte detection
     */
    private int p1 = -1;
    private int p2 = -1;

    /**
     * @param data byte array that represents the heic bitstream that we will read values from
     */
    Bitstream(byte[] data) {
        this.data = data;
    }

    /**
     * readBit reads one bit from the bitstream
     *
     * @return the bit as a byte
     */
    byte readBit() {
        return (byte) readBits(1);
    }

    int readU8() {
        return readBits(8);
    }

    int readU16() {
        return (readU8() << 8 | readU8());
    }

    int readU32() {
        return (readU16() << 16 | readU16());
    }

    /**
     * readBits reads n number of bits from the bitstream and shifts its structure to represent that
     * reading.
     *
     * @param n number of bits to read from the bitstream
     * @return int representing the value read from the bitstream
     */
    int readBits(int n) {
        while (bs < n) {
            int cur = (data[p++] & 0xFF);
            // Detect emulation of startcode
            if (p1 == 0 && p2 == 0 && cur == 3) {
                // Emulation code detected, skip over it
                cur = (data[p++] & 0xFF);
                p2 = -1;
            }

            p1 = p2;
            p2 = cur;

            b = (b << 8) | cur;
            bs += 8;
        }

        bs -= n;
        return (b >>> bs) & ((1 << n) - 1);
    }

    /**
     * nextBit reads the next bit and restores the read position afterwards.
     *
     * @return returns the value the next bit represents.
     */
    private int nextBit() {
        final int oldP = p;
        final int oldBS = bs;
        final int oldB = b;
        final int oldP1 = p1;
        final int oldP2 = p2;

        final int v = readBit();

        p = oldP;
        bs = oldBS;
        b = oldB;
        p1 = oldP1;
        p2 = oldP2;

        return v;
    }

    int ue() {
        int num_zeros = 0;

        while (readBit() == 0) {
            if (++num_zeros > 31) {
                return 0;
            }
        }

        if (num_zeros != 0) {
            final int offset = readBits(num_zeros);
            return offset + (1 << num_zeros) - 1;
        }

        return 0;
    }

    int se() {
        final int v = ue();

        if (v == 0) {
            return 0;
        }

        return (v & 1) == 0 ? -v / 2 : (v + 1) / 2;
    }

    private int bitsRemaining() {
        return (data.length - p << 3) + bs;
    }

    /**
     * byteRemaining returns the number of bytes not yet read from the data array
     *
     * @return number of bytes not yet read from the data array
     */
    int byteRemaining() {
        return data.length - p;
    }

    boolean moreRbspData() {
        final int rem = bitsRemaining();

        // rem == 0 - is possible where the nal is not a type that needs to
        // terminate with a stop bit
        return rem == 0 || nextBit() == 1;
    }

    void readRbspTrailingBits() {
        readBit();

        while (!byteAligned()) {
            readBit();
        }
    }

    void readByteAlignment() {
        if (p < data.length) {
            final int alignBit = readBit();

            if (alignBit != 1) {
                System.out.println("aligned bit is not 1");
            }

            bs = 0;
            b = 0;
        }
    }

    private boolean byteAligned() {
        return bs == 0;
    }

    boolean moreDataInByteStream() {
        return p < data.length;
    }
}
