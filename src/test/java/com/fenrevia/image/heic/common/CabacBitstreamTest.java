package com.fenrevia.image.heic.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CabacBitstreamTest {

    /** A 03 after an escaped 00 00 03 00 is data, not another emulation prevention byte. */
    @Test
    void keepsDataByteAfterEscape() {
        final Bitstream stream = new Bitstream(new byte[]{0, 0, 3, 0, 3, 7});
        assertEquals(0, stream.readBits(24));
        assertEquals(0x307, stream.readBits(16));
    }

    private static byte[] slice(final Cabac c) {
        c.write_bits(5, 3);
        c.init_CABAC();
        c.set_context_models(new CtxTbl(22));
        for (int i = 0; i < 40; i++) {
            c.write_CABAC_bit(3, i % 3 == 0 ? 1 : 0);
        }
        c.write_CABAC_term_bit(1);
        return c.getEncodedData();
    }

    /** After reset a second slice codes exactly as on a new encoder. */
    @Test
    void resetStartsAFreshSlice() {
        final Cabac c = new Cabac();
        final byte[] first = slice(c);
        c.reset();
        assertArrayEquals(first, slice(c));
    }
}
