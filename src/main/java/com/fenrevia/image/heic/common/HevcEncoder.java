package com.fenrevia.image.heic.common;

/**
 * HEVC Main intra encoder: one I slice of 16x16 coding units (TU = CU) at a fixed QP, 8-bit 4:2:0,
 * BT.601 full range signalled in the VUI, deblocking and SAO off.
 */
public final class HevcEncoder {

    /** general_level_idc written in the profile_tier_level (6.2). */
    public static final int LEVEL = 186;

    private static final int QP = 22;
    private static final int[] QUANT = {26214, 23302, 20560, 18396, 16384, 14564};
    private static final int[] SCALE = {40, 45, 51, 57, 64, 72};

    private final int[][] org;
    private final int[][] rec = new int[3][];
    private final int w, h;
    private final int[] avail, modes;
    private final int[] pred = new int[256];
    private final Cabac cabac;

    private HevcEncoder(final int[][] planes, final int w, final int h, final Cabac cabac) {
        org = planes;
        this.cabac = cabac;
        this.w = w;
        this.h = h;
        for (int c = 0; c < 3; c++) {
            rec[c] = new int[planes[c].length];
        }
        avail = new int[(w >> 2) * (h >> 2)];
        modes = new int[(w >> 4) * (h >> 4)];
    }

    /**
     * Encodes one picture.
     *
     * @param planes Y, Cb, Cr samples (0..255) of the coded size: width and height rounded up to 16, chroma half of it
     * @param width  picture width shown (the conformance window crops to it, rounded up to even)
     * @param height picture height shown
     * @return the VPS, SPS, PPS and slice NAL units, without start codes
     */
    public static byte[][] encode(final int[][] planes, final int width, final int height) {
        final int w = (width + 15) & -16, h = (height + 15) & -16;
        Cabac c = nal(32);
        c.write_bits(0x0c01ffff, 32); // ids, base layer flags, no sub-layers, temporal id nesting, 0xffff
        ptl(c);
        c.write_bits(0xf02, 12); // sub-layer ordering info 0, 0, 0; max layer id 0; 1 layer set; no timing
        final byte[] vps = end(c);

        c = nal(33);
        c.write_bits(1, 8); // vps id 0, no sub-layers, temporal id nesting
        ptl(c);
        c.writeUE(0);
        c.writeUE(1); // 4:2:0
        c.writeUE(w);
        c.writeUE(h);
        c.write_bits(1, 1); // conformance window
        c.writeUE(0);
        c.writeUE((w - width) >> 1);
        c.writeUE(0);
        c.writeUE((h - height) >> 1);
        c.write_bits(0xf, 4); // bit depths 8, poc lsb 4 bits, sub-layer ordering info present
        c.write_bits(7, 3); // dpb 1, no reorder, no latency limit
        c.writeUE(1); // coding blocks 16x16 only
        c.writeUE(0);
        c.writeUE(0); // transform blocks 4 to 16
        c.writeUE(2);
        c.write_bits(3, 2); // transform hierarchy depth 0
        c.write_bits(0x11, 9); // no scaling lists, amp, sao, pcm; 0 short-term sets; no long-term, tmvp, strong smoothing; vui
        c.write_bits(0x37, 8); // no aspect, overscan; video signal: format 5, full range, colour description
        c.write_bits(0x010d06, 24); // BT.709 primaries, sRGB transfer, BT.601 matrix
        c.write_bits(0, 7); // no chroma loc, neutral chroma, field, frame field, display window, timing, restriction
        final byte[] sps = end(c);

        c = nal(34);
        c.write_bits(0x180, 9); // pps id 0, sps id 0, no dependent slices, output flag, extra bits, sign hiding, cabac init
        c.write_bits(3, 2); // 1 ref idx for l0 and l1
        c.writeSE(QP - 26);
        c.write_bits(3, 5); // no constrained intra, transform skip, cu qp delta; cb, cr offsets 0
        c.write_bits(5, 10); // no chroma offsets, weighted pred, bypass, tiles, wpp, filter across slices; deblocking off
        c.write_bits(2, 4); // no scaling list, list modification; merge level 2; no header extension
        final byte[] pps = end(c);

        c = nal(19); // IDR_W_RADL
        final HevcEncoder e = new HevcEncoder(planes, w, h, c);
        c.write_bits(2, 2); // first slice segment, no_output_of_prior_pics 0
        c.writeUE(0);
        c.writeUE(2); // I slice
        c.writeSE(0);
        c.add_trailing_bits();
        c.init_CABAC();
        c.set_context_models(new CtxTbl(QP));
        for (int y = 0; y < h; y += 16) {
            for (int x = 0; x < w; x += 16) {
                e.codingUnit(x, y);
                c.write_CABAC_term_bit(x + 16 == w && y + 16 == h ? 1 : 0);
            }
        }
        // the flush ended with the stop bit: pad the last byte with zeros (bits short of a byte stay unwritten)
        c.write_bits(0, 7);
        return new byte[][]{vps, sps, pps, c.getEncodedData()};
    }

    private static Cabac nal(final int type) {
        final Cabac c = new Cabac();
        c.write_bits(type << 9 | 1, 16);
        return c;
    }

    private static byte[] end(final Cabac c) {
        c.write_bits(0, 1); // extension flag
        c.add_trailing_bits();
        return c.getEncodedData();
    }

    /** profile_tier_level: Main, frame only progressive. */
    private static void ptl(final Cabac c) {
        c.write_bits(1, 8);
        c.write_bits(0x60000000, 32);
        c.write_bits(9, 4);
        c.skip_bits(44);
        c.write_bits(LEVEL, 8);
    }

    /** Codes one coding unit: the luma mode of least SAD among all 35, chroma in the same mode. */
    private void codingUnit(final int x0, final int y0) {
        int mode = 0, best = Integer.MAX_VALUE;
        for (int m = 0; m < 35; m++) {
            Intra.predict(rec[0], w, h, x0, y0, 16, 0, m, false, 8, avail, w >> 2, 1, pred);
            int cost = 0;
            for (int i = 0; i < 256; i++) {
                cost += Math.abs(org[0][(y0 + (i >> 4)) * w + x0 + (i & 15)] - pred[i]);
            }
            if (cost < best) {
                best = cost;
                mode = m;
            }
        }
        final int cu = (y0 >> 4) * (w >> 4) + (x0 >> 4);
        modes[cu] = mode;
        final int[] y = code(0, x0, y0, 16, mode);
        for (int i = 0; i < 16; i++) {
            avail[((y0 >> 2) + (i >> 2)) * (w >> 2) + (x0 >> 2) + (i & 3)] = 1;
        }
        final int[] cb = code(1, x0 >> 1, y0 >> 1, 8, mode), cr = code(2, x0 >> 1, y0 >> 1, 8, mode);

        cabac.write_CABAC_bit(CtxTbl.PART_MODE, 1); // 2Nx2N
        // above is another CTB (DC), left is candA: the candidate list is {0, 1, 26} or {left, 1, 0}
        final int left = x0 > 0 ? modes[cu - 1] : 1;
        final int[] mpm = left < 2 ? new int[]{0, 1, 26} : new int[]{left, 1, 0};
        int idx = 0, rem = mode;
        while (idx < 3 && mpm[idx] != mode) {
            rem -= mpm[idx++] < mode ? 1 : 0;
        }
        cabac.write_CABAC_bit(CtxTbl.PREV_INTRA_LUMA, idx < 3 ? 1 : 0);
        if (idx < 3) {
            cabac.write_CABAC_TU_bypass(idx, 2);
        } else {
            cabac.write_CABAC_FL_bypass(rem, 5);
        }
        cabac.write_CABAC_bit(CtxTbl.CHROMA_PRED, 0); // chroma takes the luma mode
        cabac.write_CABAC_bit(CtxTbl.CBF_CHROMA, cb != null ? 1 : 0);
        cabac.write_CABAC_bit(CtxTbl.CBF_CHROMA, cr != null ? 1 : 0);
        cabac.write_CABAC_bit(CtxTbl.CBF_LUMA + 1, y != null ? 1 : 0);
        residual(y, 4, 0);
        residual(cb, 3, 1);
        residual(cr, 3, 2);
    }

    /** Predicts, transforms, quantises and reconstructs one block; returns its levels, null when all are 0. */
    private int[] code(final int c, final int x0, final int y0, final int n, final int mode) {
        final int pw = c > 0 ? w >> 1 : w, log2 = Integer.numberOfTrailingZeros(n);
        Intra.predict(rec[c], pw, c > 0 ? h >> 1 : h, x0, y0, n, c, mode, false, 8, avail, w >> 2, 1, pred);
        final int[] res = new int[n * n], lev = new int[n * n];
        for (int i = 0; i < n * n; i++) {
            res[i] = org[c][(y0 + i / n) * pw + x0 + i % n] - pred[i];
        }
        Transform.forward(res, n, false, 8);
        final int shift = 21 + QP / 6 - log2, dq = 3 + log2;
        boolean any = false;
        for (int i = 0; i < n * n; i++) {
            final int a = (int) ((Math.abs(res[i]) * (long) QUANT[QP % 6] + (171L << shift - 9)) >> shift);
            lev[i] = res[i] < 0 ? -a : a;
            res[i] = (lev[i] * 16 * SCALE[QP % 6] << QP / 6) + (1 << dq - 1) >> dq;
            any |= a != 0;
        }
        if (any) {
            Transform.inverse(res, n, false, 8);
        }
        for (int i = 0; i < n * n; i++) {
            rec[c][(y0 + i / n) * pw + x0 + i % n] = Math.max(0, Math.min(255, pred[i] + res[i]));
        }
        return any ? lev : null;
    }

    /** residual_coding (7.3.8.11): diagonal scan, no sign hiding, no transform skip. */
    private void residual(final int[] lev, final int log2, final int cIdx) {
        if (lev == null) {
            return;
        }
        final int[] sbScan = CtxTbl.SCAN[log2 - 2][0], scan = CtxTbl.SCAN[2][0];
        final int n = 1 << log2, sbN = n >> 2;
        final int[] pos = new int[n * n];
        int last = 0;
        for (int p = 0; p < n * n; p++) {
            final int sb = sbScan[p >> 4], s = scan[p & 15];
            pos[p] = ((sb >> 4 << 2) + (s >> 4)) * n + ((sb & 15) << 2) + (s & 15);
            if (lev[pos[p]] != 0) {
                last = p;
            }
        }
        lastPrefix(pos[last] % n, log2, cIdx, CtxTbl.LAST_X_PREFIX);
        lastPrefix(pos[last] / n, log2, cIdx, CtxTbl.LAST_Y_PREFIX);
        lastSuffix(pos[last] % n);
        lastSuffix(pos[last] / n);
        final int[] csbf = new int[sbN * sbN];
        int c1 = 1;
        for (int i = last >> 4; i >= 0; i--) {
            final int xS = sbScan[i] & 15, yS = sbScan[i] >> 4;
            boolean nz = false;
            for (int k = 0; k < 16; k++) {
                nz |= lev[pos[(i << 4) + k]] != 0;
            }
            final int right = xS < sbN - 1 ? csbf[yS * sbN + xS + 1] : 0, below = yS < sbN - 1 ? csbf[yS * sbN + sbN + xS] : 0;
            boolean inferDc = i < last >> 4 && i > 0;
            if (inferDc) {
                cabac.write_CABAC_bit(CtxTbl.CODED_SUB_BLOCK + CtxTbl.csbfCtx(right, below, cIdx), nz ? 1 : 0);
            }
            csbf[yS * sbN + xS] = nz ? 1 : 0;
            if (!nz && i > 0) {
                continue;
            }
            for (int k = i == last >> 4 ? (last & 15) - 1 : 15; k >= 0; k--) {
                final int p = pos[(i << 4) + k];
                if (k > 0 || !inferDc) {
                    cabac.write_CABAC_bit(CtxTbl.SIG_COEFF
                            + CtxTbl.sigCtx(log2, p % n, p / n, right + 2 * below, cIdx, 0), lev[p] != 0 ? 1 : 0);
                    inferDc &= lev[p] == 0;
                }
            }
            if (!nz) {
                continue;
            }
            final int set = CtxTbl.ctxSet(i, cIdx, c1);
            c1 = 1;
            int g1 = 0, lastG1 = -1;
            for (int k = 15; k >= 0; k--) {
                final int a = Math.abs(lev[pos[(i << 4) + k]]);
                if (a != 0 && g1++ < 8) {
                    cabac.write_CABAC_bit(CtxTbl.GREATER1 + CtxTbl.greater1Ctx(set, c1, cIdx), a > 1 ? 1 : 0);
                    c1 = CtxTbl.nextC1(c1, a > 1 ? 1 : 0);
                    if (a > 1 && lastG1 < 0) {
                        lastG1 = k;
                    }
                }
            }
            if (lastG1 >= 0) {
                cabac.write_CABAC_bit(CtxTbl.GREATER2 + CtxTbl.greater2Ctx(set, cIdx),
                        Math.abs(lev[pos[(i << 4) + lastG1]]) > 2 ? 1 : 0);
            }
            for (int k = 15; k >= 0; k--) {
                final int v = lev[pos[(i << 4) + k]];
                if (v != 0) {
                    cabac.write_CABAC_bypass(v < 0 ? 1 : 0);
                }
            }
            int sig = 0, rice = 0;
            for (int k = 15; k >= 0; k--) {
                final int a = Math.abs(lev[pos[(i << 4) + k]]);
                if (a != 0) {
                    final int base = sig++ < 8 ? k == lastG1 ? 3 : 2 : 1;
                    if (a >= base) {
                        remaining(a - base, rice);
                        if (a > 3 << rice) {
                            rice = Math.min(rice + 1, 4);
                        }
                    }
                }
            }
        }
    }

    /** last_sig_coeff_x/y_prefix: truncated unary of the group of v. */
    private void lastPrefix(final int v, final int log2, final int cIdx, final int ctx) {
        final int prefix = group(v), max = (log2 << 1) - 1;
        for (int b = 0; b < prefix; b++) {
            cabac.write_CABAC_bit(ctx + CtxTbl.lastCtx(b, log2, cIdx), 1);
        }
        if (prefix < max) {
            cabac.write_CABAC_bit(ctx + CtxTbl.lastCtx(prefix, log2, cIdx), 0);
        }
    }

    private void lastSuffix(final int v) {
        final int g = group(v);
        if (g > 3) {
            cabac.write_CABAC_FL_bypass(v - ((2 + (g & 1)) << (g >> 1) - 1), (g >> 1) - 1);
        }
    }

    private static int group(final int v) {
        final int k = 31 - Integer.numberOfLeadingZeros(v);
        return v < 4 ? v : 2 * k + ((v >> k - 1) & 1);
    }

    /** coeff_abs_level_remaining (9.3.3.11): Rice prefix and suffix, then k-th order Exp-Golomb past 4 << rice. */
    private void remaining(final int value, final int rice) {
        if (value < 4 << rice) {
            cabac.write_CABAC_TU_bypass(value >> rice, 4);
            cabac.write_CABAC_FL_bypass(value, rice);
            return;
        }
        int v = value - (4 << rice);
        int k = rice + 1;
        cabac.write_CABAC_TU_bypass(4, 4);
        while (v >= 1 << k) {
            cabac.write_CABAC_bypass(1);
            v -= 1 << k++;
        }
        cabac.write_CABAC_bypass(0);
        cabac.write_CABAC_FL_bypass(v, k);
    }
}
