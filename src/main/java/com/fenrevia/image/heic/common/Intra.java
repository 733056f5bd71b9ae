/*
 * Intra.predict builds one line of reference samples around a block from reconstructed plane
 * samples, fills the gaps, may smooth it, then writes nT*nT predicted samples into pred using
 * planar (mode 0), DC (mode 1) or an angular mode (2 to 34). A sample counts as available only
 * when its 4x4 unit in avail equals id; chroma coordinates are shifted left by s first, so they
 * index the luma grid.
 */
package com.fenrevia.image.heic.common;

/**
 * HEVC intra sample prediction (ITU-T H.265 8.4.4.2): reference substitution and filtering, planar, DC, angular.
 */
final class Intra {

    /**
     * Indexed by mode - 2: modes 2 to 17 predict from the left column, 18 to 34 from the top row,
     * and modes 10 and 26 have angle 0.
     */
    private static final int[] ANGLE = {32, 26, 21, 17, 13, 9, 5, 2, 0, -2, -5, -9, -13, -17, -21, -26,
            -32, -26, -21, -17, -13, -9, -5, -2, 0, 2, 5, 9, 13, 17, 21, 26, 32};

    /**
     * Indexed by mode - 11 for modes 11 to 25, the ones with negative angles; each equals 8192 /
     * angle, e.g. -2 gives -4096.
     */
    private static final int[] INV_ANGLE = {-4096, -1638, -910, -630, -482, -390, -315, -256,
            -315, -390, -482, -630, -910, -1638, -4096};

    private Intra() {
    }

    /** Predicts the nT x nT block at (x0, y0) of one component into pred (nT * nT, row-major). */
    static void predict(final int[] plane, final int picW, final int picH, final int x0, final int y0,
                        final int nT, final int cIdx, final int mode, final boolean strongSmoothing,
                        final int bitDepth, final int[] avail, final int availStride, final int id,
                        final int[] pred) {
        // p: bottom-left p[-1][2nT-1] at 0 up to p[-1][0] at c-1, corner at c, then p[0][-1].. p[2nT-1][-1]
        final int c = 2 * nT, s = cIdx > 0 ? 1 : 0;
        int[] p = new int[2 * c + 1];
        int first = -1;
        // Until the first available sample is found, entries hold mid-grey (128 at 8 bits), then
        // all are back-filled with it; later gaps copy the entry before them.
        for (int i = 0; i <= 2 * c; i++) {
            final int x = i <= c ? x0 - 1 : x0 + i - c - 1, y = i < c ? y0 + c - 1 - i : y0 - 1;
            if (x >= 0 && y >= 0 && x < picW && y < picH && avail[(y << s >> 2) * availStride + (x << s >> 2)] == id) {
                p[i] = plane[y * picW + x];
                if (first < 0) {
                    for (int j = 0; j < i; j++) {
                        p[j] = p[i];
                    }
                    first = i;
                }
            } else {
                p[i] = first < 0 ? 1 << bitDepth - 1 : p[i - 1];
            }
        }
        // Example for nT = 16: mode 2 gives min(24, 8) = 8 > 1 and is filtered, mode 11 gives 1
        // and is not.
        if (cIdx == 0 && nT > 4 && mode != 1
                && Math.min(Math.abs(mode - 26), Math.abs(mode - 10)) > (nT == 8 ? 7 : nT == 16 ? 1 : 0)) {
            final int lim = 1 << bitDepth - 5, last = 2 * c;
            if (strongSmoothing && nT == 32 && Math.abs(p[c] + p[last] - 2 * p[c + nT]) < lim
                    && Math.abs(p[c] + p[0] - 2 * p[c - nT]) < lim) {
                for (int i = 1; i < 64; i++) {
                    p[c - i] = ((64 - i) * p[c] + i * p[0] + 32) >> 6;
                    p[c + i] = ((64 - i) * p[c] + i * p[last] + 32) >> 6;
                }
            } else {
                // The copy keeps every output computed from unfiltered neighbours; both end
                // samples stay as they were.
                final int[] f = p.clone();
                for (int i = 1; i < last; i++) {
                    f[i] = (p[i - 1] + 2 * p[i] + p[i + 1] + 2) >> 2;
                }
                p = f;
            }
        }
        final int log2 = Integer.numberOfTrailingZeros(nT), max = (1 << bitDepth) - 1;
        if (mode == 0) {
            for (int y = 0; y < nT; y++) {
                for (int x = 0; x < nT; x++) {
                    // p[c + 1 + nT] is the top-right and p[c - 1 - nT] the bottom-left sample; the
                    // shift averages the horizontal and vertical blends.
                    pred[y * nT + x] = ((nT - 1 - x) * p[c - 1 - y] + (x + 1) * p[c + 1 + nT]
                            + (nT - 1 - y) * p[c + 1 + x] + (y + 1) * p[c - 1 - nT] + nT) >> log2 + 1;
                }
            }
        } else if (mode == 1) {
            // Starting at nT rounds the mean of the 2nT neighbours.
            int dc = nT;
            for (int i = 0; i < nT; i++) {
                dc += p[c + 1 + i] + p[c - 1 - i];
            }
            dc >>= log2 + 1;
            java.util.Arrays.fill(pred, 0, nT * nT, dc);
            if (cIdx == 0 && nT < 32) {
                pred[0] = (p[c - 1] + 2 * dc + p[c + 1] + 2) >> 2;
                for (int i = 1; i < nT; i++) {
                    pred[i] = (p[c + 1 + i] + 3 * dc + 2) >> 2;
                    pred[i * nT] = (p[c - 1 - i] + 3 * dc + 2) >> 2;
                }
            }
        } else {
            // vertical modes read the top row as main reference (d = 1), horizontal ones the left column
            final int d = mode >= 18 ? 1 : -1, angle = ANGLE[mode - 2];
            final int[] ref = new int[3 * nT + 1];
            for (int x = 0; x <= 2 * nT; x++) {
                ref[nT + x] = p[c + d * x];
            }
            // Example: nT = 8 and angle -2 give -16 >> 5 = -1, so no extension; angle -32 gives
            // -8, projecting 8 side samples.
            if (angle < 0 && (nT * angle) >> 5 < -1) {
                for (int x = (nT * angle) >> 5; x < 0; x++) {
                    ref[nT + x] = p[c - d * ((x * INV_ANGLE[mode - 11] + 128) >> 8)];
                }
            }
            for (int a = 0; a < nT; a++) {
                // Example for angle 26: row 0 gives idx 0, fact 26; row 1 gives 52, idx 1, fact
                // 20.
                final int idx = ((a + 1) * angle) >> 5, fact = ((a + 1) * angle) & 31;
                for (int b = 0; b < nT; b++) {
                    final int r = nT + b + idx + 1;
                    pred[d > 0 ? a * nT + b : b * nT + a] = fact != 0
                            ? ((32 - fact) * ref[r] + fact * ref[r + 1] + 16) >> 5 : ref[r];
                }
                // Angle 0 means mode 10 or 26; the first column or row adds half the side
                // gradient, clipped to 0..max.
                if (angle == 0 && cIdx == 0 && nT < 32) {
                    pred[d > 0 ? a * nT : a] = Math.max(0, Math.min(max, ref[nT + 1] + ((p[c - d * (a + 1)] - p[c]) >> 1)));
                }
            }
        }
    }
}
