/*
 * Decodes one intra-coded HEVC picture from a list of NAL payloads into a Picture. decode sends
 * each NAL by type to sps, pps or slice. slice parses the header and hands off to data, which
 * walks the CTBs through quadtree, cu, modesAndTree, tree, block and residual, writing
 * reconstructed samples straight into the yP/cbP/crP planes and filling per-4x4 maps of slice id,
 * modes, depth, QP, bypass and edge marks. finish then deblocks the marked edges, applies SAO per
 * component and crops by the conformance window. Parameter-set fields and picture maps are shared
 * instance state, so an SPS must come before its PPS (qgLog2 reads ctbLog2) and a first slice
 * segment must come before any later one (newPicture allocates).
 */
package com.fenrevia.image.heic.common;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * HEVC (ITU-T H.265) decoder for intra coded still pictures: parameter sets, I slices (several slices,
 * dependent slice segments, wavefront substreams), 4:2:0 or 4:0:0 reconstruction, deblocking and SAO.
 */
final class Hevc {

    /**
     * levelScale of dequantisation, indexed by qp % 6 and shifted left by qp / 6 in residual; qp
     * 28 gives 64 << 4 = 1024.
     */
    private static final int[] LEVEL_SCALE = {40, 45, 51, 57, 64, 72};
    /**
     * QpC for qPi 30..43 in chromaQp; below 30 QpC equals qPi and above 43 it is qPi - 6, so qPi
     * 35 maps to QPC[5] = 33.
     */
    private static final int[] QPC = {29, 30, 31, 32, 33, 33, 34, 34, 35, 35, 36, 36, 37, 37};
    /**
     * beta by luma Q clipped to 0..51, scaled by << (bd - 8) in deblock; a zero entry makes
     * lumaEdge return at once, because the activity sum it compares is never negative.
     */
    private static final int[] BETA = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 62, 64};
    /**
     * tc by Q clipped to 0..53; deblock adds 2 to the index because every marked edge is treated
     * as boundary strength 2.
     */
    private static final int[] TC = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9, 10, 11, 13, 14, 16, 18, 20, 22, 24};
    /**
     * Sub-block scan for 4x4 blocks, which hold a single sub-block at position 0.
     */
    private static final int[] ZERO = {0};
    /** Default 8x8 intra scaling list (table 7-6), up-right diagonal order. */
    private static final int[] DEF8 = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 16, 17, 16, 17, 18, 17, 18, 18, 17,
            18, 21, 19, 20, 21, 20, 19, 21, 24, 22, 22, 24, 24, 22, 22, 24, 25, 25, 27, 30, 27, 25, 25, 29, 31, 35, 35, 31,
            29, 36, 41, 44, 41, 36, 47, 54, 54, 47, 65, 70, 65, 88, 88, 115};

    /** Slice header values used by later CTBs and the loop filters. */
    private static final class Slice {
        /**
         * id counts slices from 1 within the picture, so 0 in the maps means not decoded yet; addr
         * is the first CTB address; beta and tc keep the halved offsets and are doubled where
         * used; cbOff and crOff are added to the PPS offsets.
         */
        int id, addr, qp, cbOff, crOff, beta, tc;
        /**
         * dbOff stops edges from marking anything; lfAcross decides whether filters may read or
         * change samples across this slice's boundary.
         */
        boolean saoLuma, saoChroma, dbOff, lfAcross;
    }

    // SPS
    private int chroma, w, h, bd, bdC, ctbLog2, minCbLog2, minTbLog2, maxTbLog2, depthIntra, pocBits, numStRps, numLtSps;
    /**
     * Conformance window in luma samples (already scaled for 4:2:0); matrix stays -1 unless the
     * VUI carries a colour description.
     */
    private int confL, confR, confT, confB, matrix = -1;
    /**
     * NumDeltaPocs per st_ref_pic_set index, with one extra slot at numStRps for a set coded in a
     * slice header.
     */
    private int[] numDeltaPocs;
    /** intra ScalingFactor per [(log2 size - 2) * 3 + cIdx] of the SPS, and the one in use; null when flat */
    private int[][] spsFactors, factors;
    private boolean saoOn, strong, ltPresent, tmvp, fullRange;
    // PPS
    private boolean depEnabled, outputFlag, signHiding, tsEnabled, qpDeltaOn, chromaOffsets, bypassOn, wpp;
    /**
     * lfAcross is the PPS loop-filter-across-slices flag; hdrExt says a slice header extension
     * length is present.
     */
    private boolean lfAcross, dbOverride, dbOff, hdrExt;
    /**
     * qgLog2 is the log2 size of a quantization group, e.g. ctbLog2 6 with diff_cu_qp_delta_depth
     * 2 gives 16x16 groups; beta and tc are PPS offsets in halved units.
     */
    private int extraBits, initQp, qgLog2, cbOff, crOff, beta, tc;
    // picture: planes, then maps over 4x4 luma blocks: intra availability (slice id once reconstructed),
    // IntraPredModeY, slice id of the CU, CtDepth, QpY, cu_transquant_bypass, deblocked left / top edge
    private int[] yP, cbP, crP, avail, ipm, cuSl, depth, qpMap, bypassMap, edgeV, edgeH;
    /**
     * w4 is the row stride of all 4x4 maps; wCtb the picture width in CTBs; sliceCount the id last
     * given out.
     */
    private int w4, wCtb, sliceCount;
    /**
     * Slice of each CTB in raster order, null until decoded; used for WPP sync, deblocking offsets
     * and SAO slice checks.
     */
    private Slice[] ctbSlice;
    /**
     * Three entries per CTB (Y, Cb, Cr), each null or the six-int array from saoSyntax; merged
     * CTBs share the same arrays.
     */
    private int[][] sao;
    // slice data
    private Slice sl;
    private Cabac cabac;
    /**
     * ctx holds the live contexts; wppCtx is a copy taken after the second CTB of a row; dsCtx a
     * copy taken at the end of a segment.
     */
    private CtxTbl ctx, wppCtx, dsCtx;
    /**
     * qpPred is qPY_PRED of the current quantization group; lastQpY is QpY of the previous CU in
     * decoding order, reset to the slice QP at slice and WPP row starts; chromaMode is
     * IntraPredModeC of the current CU.
     */
    private int qpY, qpPred, lastQpY, chromaMode;
    /**
     * qpDeltaCoded allows one cu_qp_delta per quantization group; intraSplit marks an NxN CU with
     * four luma partitions.
     */
    private boolean qpDeltaCoded, bypass, intraSplit;
    /**
     * Scratch for one block of up to 32x32 samples, row-major with stride n.
     */
    private final int[] coeff = new int[1024], pred = new int[1024];

    /**
     * Decodes the picture carried by nals: NAL unit payloads (no start code or length prefix),
     * parameter sets first, then the slice segment NALs.
     */
    static Picture decode(final List<byte[]> nals) throws IOException {
        final Hevc d = new Hevc();
        for (final byte[] nal : nals) {
            // nal_unit_type sits in bits 1..6 of the first header byte.
            final int type = (nal[0] >> 1) & 63;
            final Bitstream b = new Bitstream(nal);
            // Skips the two-byte NAL unit header.
            b.readBits(16);
            // 33 is an SPS, 34 a PPS, types below 32 are slice segments; all other NAL types are
            // ignored.
            if (type == 33) {
                d.sps(b);
            } else if (type == 34) {
                d.pps(b);
            } else if (type < 32) {
                d.slice(b, type);
            }
        }
        // Planes exist only once a first slice segment has called newPicture.
        if (d.yP == null) {
            throw new IOException("HEVC stream without a slice");
        }
        return d.finish();
    }

    private static void skip(final Bitstream b, int n) {
        // Reads in chunks of at most 8 bits, so n = 20 reads 8, 8 and 4.
        for (; n > 0; n -= 8) {
            b.readBits(Math.min(8, n));
        }
    }

    private static int ceilLog2(final int v) {
        // Bits needed for values 0..v-1: v = 5 gives 3, v = 1 gives 0 because
        // numberOfLeadingZeros(0) is 32.
        return 32 - Integer.numberOfLeadingZeros(v - 1);
    }

    /** seq_parameter_set_rbsp (7.3.2.2) up to the VUI colour description. */
    private void sps(final Bitstream b) throws IOException {
        // sps_video_parameter_set_id; sub is max_sub_layers_minus1, then the temporal id nesting
        // flag.
        b.readBits(4);
        final int sub = b.readBits(3);
        b.readBits(1);
        // General profile, tier and level fields: 88 profile bits plus the 8-bit
        // general_level_idc.
        skip(b, 96);
        int prof = 0, lev = 0;
        // Packs the per-sub-layer profile-present and level-present flags into two bitmasks.
        for (int i = 0; i < sub; i++) {
            prof |= b.readBits(1) << i;
            lev |= b.readBits(1) << i;
        }
        if (sub > 0) {
            // Reserved two-bit slots pad the flag list to eight sub-layers when any sub-layer
            // exists.
            skip(b, 2 * (8 - sub));
        }
        for (int i = 0; i < sub; i++) {
            // Each flagged sub-layer carries 88 profile bits and 8 level bits.
            skip(b, (prof >> i & 1) * 88 + (lev >> i & 1) * 8);
        }
        b.ue();
        chroma = b.ue();
        if (chroma > 1) {
            throw new IOException("HEVC chroma format " + (chroma == 2 ? "4:2:2" : "4:4:4") + " not supported");
        }
        w = b.ue();
        h = b.ue();
        if (b.readBit() == 1) {
            // Conformance offsets are coded in chroma units; 4:2:0 halves both axes, so they
            // double to luma samples.
            final int s = chroma == 1 ? 2 : 1;
            confL = b.ue() * s;
            confR = b.ue() * s;
            confT = b.ue() * s;
            confB = b.ue() * s;
        }
        bd = b.ue() + 8;
        bdC = b.ue() + 8;
        pocBits = b.ue() + 4;
        // With the ordering-info flag set there is one triple per sub-layer, otherwise only the
        // last one, e.g. sub = 2 with flag 0 reads one triple.
        for (int i = b.readBit() == 1 ? 0 : sub; i <= sub; i++) {
            b.ue();
            b.ue();
            b.ue();
        }
        minCbLog2 = b.ue() + 3;
        ctbLog2 = minCbLog2 + b.ue();
        minTbLog2 = b.ue() + 2;
        maxTbLog2 = minTbLog2 + b.ue();
        // max_transform_hierarchy_depth_inter is read past; only the intra depth is kept.
        b.ue();
        depthIntra = b.ue();
        // Scaling lists on: parse SPS data when present, else build the defaults (null stream);
        // lists off leave the factors null, meaning flat 16.
        spsFactors = b.readBit() == 1 ? scalingLists(b.readBit() == 1 ? b : null) : null;
        // amp_enabled_flag, not needed for intra.
        b.readBit();
        saoOn = b.readBit() == 1;
        if (b.readBit() == 1) {
            throw new IOException("HEVC PCM not supported");
        }
        numStRps = b.ue();
        // One slot more than the SPS sets so a slice header set fits at index numStRps.
        numDeltaPocs = new int[numStRps + 1];
        for (int i = 0; i < numStRps; i++) {
            stRps(b, i);
        }
        ltPresent = b.readBit() == 1;
        if (ltPresent) {
            numLtSps = b.ue();
            for (int i = 0; i < numLtSps; i++) {
                // lt_ref_pic_poc_lsb_sps and used_by_curr_pic_lt_sps_flag.
                b.readBits(pocBits);
                b.readBit();
            }
        }
        tmvp = b.readBit() == 1;
        strong = b.readBit() == 1;
        // VUI is parsed only as far as matrix and range; later VUI fields are left unread.
        if (b.readBit() == 1) {
            // VUI up to the colour description
            if (b.readBit() == 1 && b.readBits(8) == 255) {
                skip(b, 32);
            }
            if (b.readBit() == 1) {
                b.readBit();
            }
            if (b.readBit() == 1) {
                // video_format, then video_full_range_flag and colour_description_present_flag.
                b.readBits(3);
                fullRange = b.readBit() == 1;
                if (b.readBit() == 1) {
                    // Colour primaries and transfer characteristics are skipped before
                    // matrix_coeffs.
                    b.readBits(16);
                    matrix = b.readBits(8);
                }
            }
        }
    }

    /** Parses st_ref_pic_set(idx) past, keeping NumDeltaPocs. */
    private void stRps(final Bitstream b, final int idx) {
        int n = 0;
        // inter_ref_pic_set_prediction_flag exists only for idx above 0.
        if (idx != 0 && b.readBit() == 1) {
            // delta_idx_minus1 is coded only for the slice-header set at idx == numStRps; SPS sets
            // predict from the set just before.
            final int ref = idx - (idx == numStRps ? b.ue() + 1 : 1);
            // delta_rps_sign and abs_delta_rps_minus1.
            b.readBit();
            b.ue();
            for (int j = 0; j <= numDeltaPocs[ref]; j++) {
                // Counts an entry when used_by_curr_pic_flag is 1 or, failing that, use_delta_flag
                // is 1; the second bit is read only when the first is 0.
                if (b.readBit() == 1 || b.readBit() == 1) {
                    n++;
                }
            }
        } else {
            // num_negative_pics plus num_positive_pics, each entry then a delta and a used flag.
            n = b.ue() + b.ue();
            for (int j = 0; j < n; j++) {
                b.ue();
                b.readBit();
            }
        }
        numDeltaPocs[idx] = n;
    }

    /**
     * Parses scaling_list_data() (7.3.4), or takes the default lists when b is null, and derives the intra
     * ScalingFactor arrays (7.4.5), row-major. Inter lists are parsed past only.
     */
    private static int[][] scalingLists(final Bitstream b) {
        // lists and dc are indexed sizeId * 6 + matrixId; f keeps only the intra factors, three
        // per size.
        final int[][] lists = new int[24][], f = new int[12][];
        final int[] dc = new int[24];
        for (int size = 0; size < 4; size++) {
            // For 32x32 only matrixId 0 and 3 are coded, hence the step of 3.
            for (int m = 0; m < 6; m += size == 3 ? 3 : 1) {
                // 16 coefficients for 4x4 lists, 64 for all larger ones.
                final int i = size * 6 + m, n = Math.min(64, 16 << (size << 1));
                dc[i] = 16;
                if (b != null && b.readBit() == 1) {
                    int next = 8;
                    if (size > 1) {
                        // scaling_list_dc_coef_minus8 for 16x16 and 32x32 also seeds the delta
                        // chain.
                        dc[i] = next = b.se() + 8;
                    }
                    lists[i] = new int[n];
                    for (int k = 0; k < n; k++) {
                        // Deltas wrap modulo 256: next 250 with delta 10 gives 4.
                        lists[i][k] = next = (next + b.se() + 256) % 256;
                    }
                } else {
                    // A zero pred_matrix_id_delta or a null stream keeps ref == i, which selects
                    // the default list; 32x32 deltas step by 3 matrices.
                    final int ref = i - (b == null ? 0 : b.ue() * (size == 3 ? 3 : 1));
                    // Default 4x4 lists are flat (null, read as 16); larger sizes use DEF8.
                    lists[i] = ref != i ? lists[ref] : size == 0 ? null : DEF8;
                    dc[i] = ref != i ? dc[ref] : 16;
                }
            }
        }
        for (int size = 0; size < 4; size++) {
            // Each list entry covers an r x r square: r is 1 for 4x4 and 8x8, 2 for 16x16 and 4
            // for 32x32.
            final int n = 4 << size, r = size < 2 ? 1 : 1 << size - 1;
            // Scan entries pack x in the low four bits and y above them; 4x4 lists use the 4x4
            // diagonal scan, the rest the 8x8 one.
            final int[] scan = CtxTbl.SCAN[size == 0 ? 2 : 3][0];
            // 32x32 gets only a luma factor, since 4:2:0 chroma blocks stop at 16x16.
            for (int c = 0; c < (size == 3 ? 1 : 3); c++) {
                final int[] l = lists[size * 6 + c], out = new int[n * n];
                for (int k = 0; k < scan.length; k++) {
                    for (int y = 0; y < r; y++) {
                        for (int x = 0; x < r; x++) {
                            // For size 3, an entry at x 1, y 2 with r 4 fills rows 8..11, columns
                            // 4..7 of the 32-wide output.
                            out[((scan[k] >> 4) * r + y) * n + (scan[k] & 15) * r + x] = l == null ? 16 : l[k];
                        }
                    }
                }
                if (size > 1) {
                    // For 16x16 and 32x32 the DC coefficient takes its own signalled value.
                    out[0] = dc[size * 6 + c];
                }
                f[size * 3 + c] = out;
            }
        }
        return f;
    }

    /** pic_parameter_set_rbsp (7.3.2.3); extensions are ignored. */
    private void pps(final Bitstream b) throws IOException {
        // PPS and SPS ids are ignored, so the last parsed SPS applies.
        b.ue();
        b.ue();
        depEnabled = b.readBit() == 1;
        outputFlag = b.readBit() == 1;
        extraBits = b.readBits(3);
        signHiding = b.readBit() == 1;
        b.readBit();
        b.ue();
        b.ue();
        initQp = 26 + b.se();
        // constrained_intra_pred_flag is read past.
        b.readBit();
        tsEnabled = b.readBit() == 1;
        qpDeltaOn = b.readBit() == 1;
        // Needs ctbLog2 from an earlier SPS; without cu_qp_delta a group is a whole CTB.
        qgLog2 = ctbLog2 - (qpDeltaOn ? b.ue() : 0);
        cbOff = b.se();
        crOff = b.se();
        chromaOffsets = b.readBit() == 1;
        // Weighted prediction flags, unused for intra.
        b.readBits(2);
        bypassOn = b.readBit() == 1;
        if (b.readBit() == 1) {
            throw new IOException("HEVC tiles not supported");
        }
        wpp = b.readBit() == 1;
        lfAcross = b.readBit() == 1;
        // Resets the deblocking fields so a PPS without deblocking control does not inherit an
        // earlier PPS's values.
        dbOverride = dbOff = false;
        beta = tc = 0;
        if (b.readBit() == 1) {
            dbOverride = b.readBit() == 1;
            dbOff = b.readBit() == 1;
            if (!dbOff) {
                beta = b.se();
                tc = b.se();
            }
        }
        // PPS scaling data replaces the SPS factors for following slices.
        factors = b.readBit() == 1 ? scalingLists(b) : spsFactors;
        // lists_modification_present_flag and log2_parallel_merge_level.
        b.readBit();
        b.ue();
        hdrExt = b.readBit() == 1;
    }

    /** slice_segment_layer_rbsp: the header (7.3.6), then the data. */
    private void slice(final Bitstream b, final int type) throws IOException {
        // first_slice_segment_in_pic_flag.
        final boolean first = b.readBit() == 1;
        if (type >= 16 && type <= 23) {
            // IRAP types 16..23 carry no_output_of_prior_pics_flag.
            b.readBit();
        }
        b.ue();
        if (first) {
            // Each first segment allocates fresh planes and maps, discarding any earlier picture.
            newPicture();
        }
        boolean dep = false;
        int addr = 0;
        if (!first) {
            dep = depEnabled && b.readBit() == 1;
            // slice_segment_address uses Ceil(Log2(PicSizeInCtbsY)) bits, e.g. 20 CTBs need 5
            // bits.
            addr = b.readBits(ceilLog2(ctbSlice.length));
        }
        // A dependent segment keeps sl and its header values.
        if (!dep) {
            final Slice s = new Slice();
            s.id = ++sliceCount;
            s.addr = addr;
            b.readBits(extraBits);
            // slice_type 2 is I.
            if (b.ue() != 2) {
                throw new IOException("HEVC P and B slices not supported");
            }
            if (outputFlag) {
                b.readBit();
            }
            // IDR types 19 and 20 have no POC or reference sets in the header.
            if (type != 19 && type != 20) {
                b.readBits(pocBits);
                // short_term_ref_pic_set_sps_flag 0 means an explicit set, parsed into the extra
                // slot; otherwise an index of ceilLog2(numStRps) bits, absent when there is one
                // set.
                if (b.readBit() == 0) {
                    stRps(b, numStRps);
                } else if (numStRps > 1) {
                    b.readBits(ceilLog2(numStRps));
                }
                if (ltPresent) {
                    // num_long_term_sps is coded only when the SPS lists candidates, then
                    // num_long_term_pics.
                    final int nSps = numLtSps > 0 ? b.ue() : 0, n = nSps + b.ue();
                    for (int i = 0; i < n; i++) {
                        // Entries past the SPS candidates carry an explicit POC LSB and used flag;
                        // the others an lt_idx_sps.
                        if (i >= nSps) {
                            b.readBits(pocBits);
                            b.readBit();
                        } else if (numLtSps > 1) {
                            b.readBits(ceilLog2(numLtSps));
                        }
                        // delta_poc_msb_present_flag, then delta_poc_msb_cycle_lt.
                        if (b.readBit() == 1) {
                            b.ue();
                        }
                    }
                }
                if (tmvp) {
                    b.readBit();
                }
            }
            if (saoOn) {
                s.saoLuma = b.readBit() == 1;
                // The chroma SAO flag is coded only when chroma planes exist.
                s.saoChroma = chroma != 0 && b.readBit() == 1;
            }
            s.qp = initQp + b.se();
            if (chromaOffsets) {
                s.cbOff = b.se();
                s.crOff = b.se();
            }
            // Starts from the PPS deblocking values; an override flag may replace them.
            s.dbOff = dbOff;
            s.beta = beta;
            s.tc = tc;
            if (dbOverride && b.readBit() == 1) {
                s.dbOff = b.readBit() == 1;
                s.beta = s.tc = 0;
                if (!s.dbOff) {
                    s.beta = b.se();
                    s.tc = b.se();
                }
            }
            // The slice flag is coded only when the PPS allows crossing and some loop filter is
            // on; otherwise the PPS value holds.
            s.lfAcross = lfAcross && (s.saoLuma || s.saoChroma || !s.dbOff) ? b.readBit() == 1 : lfAcross;
            sl = s;
        }
        int[] entries = new int[0];
        if (wpp) {
            // Entry points give the byte length of each WPP substream but the last.
            entries = new int[b.ue()];
            if (entries.length > 0) {
                final int len = b.ue() + 1;
                for (int i = 0; i < entries.length; i++) {
                    // Offsets wider than 16 bits are read in two parts (len 20 reads 4 then 16
                    // bits); the +1 undoes offset_minus1.
                    entries[i] = (len > 16 ? b.readBits(len - 16) << 16 | b.readBits(16) : b.readBits(len)) + 1;
                }
            }
        }
        if (hdrExt) {
            // slice_segment_header_extension_length bytes are skipped.
            skip(b, 8 * b.ue());
        }
        b.readByteAlignment();
        data(b, addr, dep, entries);
    }

    /** Allocates the planes and maps of a new picture. */
    private void newPicture() {
        // Chroma planes are a quarter of the luma size (4:2:0).
        final int n = w * h, ctb = 1 << ctbLog2;
        yP = new int[n];
        cbP = chroma == 0 ? null : new int[n >> 2];
        crP = chroma == 0 ? null : new int[n >> 2];
        w4 = w >> 2;
        final int n4 = w4 * (h >> 2);
        avail = new int[n4];
        ipm = new int[n4];
        cuSl = new int[n4];
        depth = new int[n4];
        qpMap = new int[n4];
        bypassMap = new int[n4];
        edgeV = new int[n4];
        edgeH = new int[n4];
        // CTB counts round up, so partial CTBs at the right and bottom count.
        wCtb = (w + ctb - 1) >> ctbLog2;
        ctbSlice = new Slice[wCtb * ((h + ctb - 1) >> ctbLog2)];
        sao = new int[ctbSlice.length * 3][];
        sliceCount = 0;
    }

    /** slice_segment_data: the CTUs with their substream starts and context initialisation (9.3.1). */
    private void data(final Bitstream b, final int addr, final boolean dep, final int[] entries) {
        // pos is the byte position of the current substream start, right after the header.
        int pos = b.p, k = 0;
        cabac = new Cabac();
        if (!dep) {
            // A dependent segment continues lastQpY from the segment before it.
            lastQpY = sl.qp;
        }
        for (int ctb = addr; ; ) {
            final int cx = ctb % wCtb, cy = ctb / wCtb;
            final boolean rowStart = wpp && cx == 0;
            if (ctb == addr || rowStart) {
                // The first substream starts where the header ended; each later WPP row jumps by
                // the next entry point.
                if (ctb != addr) {
                    b.p = pos += entries[k++];
                }
                cabac.initDecoder(b, b.data.length - b.p);
                cabac.initDecodingEngine();
                // A row start syncs from the copy taken after CTB 1 of the row above, only when
                // that CTB is in this slice; a dependent segment start resumes dsCtx; otherwise
                // contexts start fresh.
                final CtxTbl from = rowStart ? (cy > 0 && wCtb > 1 && ctbSlice[ctb - wCtb + 1] == sl ? wppCtx : null)
                        : dep ? dsCtx : null;
                // Fresh contexts are initialised from the slice QP; copyFrom then overwrites them
                // when syncing.
                ctx = new CtxTbl(sl.qp);
                if (from != null) {
                    ctx.copyFrom(from);
                }
                if (rowStart) {
                    // qPY_PREV resets to the slice QP at each WPP row start.
                    lastQpY = sl.qp;
                }
            }
            // Recorded per CTB for WPP sync, deblocking and SAO after the slice ends.
            ctbSlice[ctb] = sl;
            if (sl.saoLuma || sl.saoChroma) {
                saoSyntax(cx, cy, ctb);
            }
            quadtree(cx << ctbLog2, cy << ctbLog2, ctbLog2, 0);
            // Storage point for WPP: contexts after the second CTB of a row feed the row below.
            if (wpp && cx == 1) {
                wppCtx = new CtxTbl(0);
                wppCtx.copyFrom(ctx);
            }
            // end_of_slice_segment_flag; ctb advances first, so the loop leaves it one past the
            // last CTB.
            final boolean end = cabac.decodeTermBit() == 1;
            ctb++;
            if (end) {
                break;
            }
            if (wpp && ctb % wCtb == 0) {
                // end_of_subset_one_bit closes a WPP row; the next row starts a new substream.
                cabac.decodeTermBit();
            }
        }
        if (depEnabled) {
            // Saved for a following dependent segment.
            dsCtx = new CtxTbl(0);
            dsCtx.copyFrom(ctx);
        }
    }

    private int bit(final int ctxIdx) {
        return cabac.decodeBit(ctx.models[ctxIdx]);
    }

    private int i4(final int x, final int y) {
        // 4x4 map index of a luma position: (13, 9) with w4 16 gives 2 * 16 + 3 = 35.
        return (y >> 2) * w4 + (x >> 2);
    }

    private void fill(final int[] map, final int x0, final int y0, final int size, final int v) {
        // Sets every 4x4 entry of a size x size luma square; size is expected to be a multiple of
        // 4.
        for (int y = y0; y < y0 + size; y += 4) {
            Arrays.fill(map, i4(x0, y), i4(x0 + size, y), v);
        }
    }

    /** sao(rx, ry): parameters per component {SaoTypeIdx, band position or EO class, 4 offsets}. */
    private void saoSyntax(final int cx, final int cy, final int ctb) {
        final int i = ctb * 3;
        // Left merge only when the left CTB belongs to this slice (ctb > addr); the up merge flag
        // is read only if left merge is not taken and the above CTB is in the slice.
        final int from = cx > 0 && ctb > sl.addr && bit(CtxTbl.SAO_MERGE) == 1 ? i - 3
                : cy > 0 && ctb - wCtb >= sl.addr && bit(CtxTbl.SAO_MERGE) == 1 ? i - 3 * wCtb : -1;
        if (from >= 0) {
            // Merging copies references for all three components.
            System.arraycopy(sao, from, sao, i, 3);
            return;
        }
        for (int c = 0; c < (chroma == 0 ? 1 : 3); c++) {
            // A disabled component leaves its entry as it was; saoPlane also checks the slice
            // flag.
            if (c == 0 ? !sl.saoLuma : !sl.saoChroma) {
                continue;
            }
            final int[] p = new int[6];
            // SaoTypeIdx: 0 off, 1 band, 2 edge; Cr reuses Cb's type.
            p[0] = c == 2 ? sao[i + 1][0] : bit(CtxTbl.SAO_TYPE) == 0 ? 0 : 1 + cabac.decodeBypass();
            if (p[0] != 0) {
                // cMax of the offsets: 8-bit samples give (1 << 3) - 1 = 7.
                final int max = (1 << (Math.min(c == 0 ? bd : bdC, 10) - 5)) - 1;
                for (int j = 0; j < 4; j++) {
                    p[2 + j] = cabac.decodeBypassTU(max);
                }
                // Band offset: a sign for each nonzero offset, then the 5-bit band position.
                if (p[0] == 1) {
                    for (int j = 0; j < 4; j++) {
                        if (p[2 + j] != 0 && cabac.decodeBypass() == 1) {
                            p[2 + j] = -p[2 + j];
                        }
                    }
                    p[1] = cabac.decodeBypassFL(5);
                } else {
                    // Edge offsets are positive for the first two categories and negative for the
                    // last two; Cr reuses Cb's edge class.
                    p[4] = -p[4];
                    p[5] = -p[5];
                    p[1] = c == 2 ? sao[i + 1][1] : cabac.decodeBypassFL(2);
                }
            }
            sao[i + c] = p;
        }
    }

    /** coding_quadtree (7.3.8.4), starting a quantization group where its size allows. */
    private void quadtree(final int x0, final int y0, final int log2, final int d) {
        final int s = 1 << log2;
        // CUs at the minimum size are never split.
        boolean split = log2 > minCbLog2;
        // split_cu_flag is coded only when the whole CU lies inside the picture; otherwise a split
        // is inferred.
        if (split && x0 + s <= w && y0 + s <= h) {
            int c = 0;
            // The context counts left and above neighbours in this slice that are deeper than d.
            if (x0 > 0 && cuSl[i4(x0 - 1, y0)] == sl.id && depth[i4(x0 - 1, y0)] > d) {
                c++;
            }
            if (y0 > 0 && cuSl[i4(x0, y0 - 1)] == sl.id && depth[i4(x0, y0 - 1)] > d) {
                c++;
            }
            split = bit(CtxTbl.SPLIT_CU + c) == 1;
        }
        // Every CU or quadtree node of at least the group size starts a new quantization group.
        if (log2 >= qgLog2) {
            // start of a quantization group: qPY_PRED (8.6.1)
            final int m = (1 << ctbLog2) - 1;
            qpDeltaCoded = false;
            // Averages left and above QpY when they lie in the same CTB, else uses lastQpY: left
            // 30 and lastQpY 27 give (30 + 27 + 1) >> 1 = 29; qpY starts at the prediction for CUs
            // without cu_qp_delta.
            qpPred = qpY = ((x0 & m) != 0 ? qpMap[i4(x0 - 1, y0)] : lastQpY)
                    + ((y0 & m) != 0 ? qpMap[i4(x0, y0 - 1)] : lastQpY) + 1 >> 1;
        }
        if (split) {
            final int hs = s >> 1;
            for (int i = 0; i < 4; i++) {
                final int x = x0 + (i & 1) * hs, y = y0 + (i >> 1) * hs;
                // Quadrants starting outside the picture are not coded.
                if (x < w && y < h) {
                    quadtree(x, y, log2 - 1, d + 1);
                }
            }
        } else {
            cu(x0, y0, log2, d);
        }
    }

    /** coding_unit (7.3.8.5) of an I slice: intra modes, then the transform tree. */
    private void cu(final int x0, final int y0, final int log2, final int d) {
        final int s = 1 << log2;
        // cu_transquant_bypass_flag, coded only when the PPS enables it.
        bypass = bypassOn && bit(CtxTbl.TRANSQUANT_BYPASS) == 1;
        // Filled before the modes so later NxN partitions and split contexts see this CU as
        // in-slice.
        fill(cuSl, x0, y0, s, sl.id);
        fill(depth, x0, y0, s, d);
        // part_mode is coded only at the minimum CB size; bin 0 selects NxN.
        intraSplit = log2 == minCbLog2 && bit(CtxTbl.PART_MODE) == 0;
        modesAndTree(x0, y0, log2);
        // qpMap is written after the tree because cu_qp_delta inside it may change qpY.
        fill(qpMap, x0, y0, s, qpY);
        fill(bypassMap, x0, y0, s, bypass ? 1 : 0);
        lastQpY = qpY;
    }

    /** Intra modes and transform tree of a CU. */
    private void modesAndTree(final int x0, final int y0, final int log2) {
        final int s = 1 << log2, n = intraSplit ? 4 : 1, ps = intraSplit ? s >> 1 : s;
        final int[] flag = new int[4];
        // All prev_intra_luma_pred_flags come before any mpm_idx or rem_intra_luma_pred_mode.
        for (int i = 0; i < n; i++) {
            flag[i] = bit(CtxTbl.PREV_INTRA_LUMA);
        }
        for (int i = 0; i < n; i++) {
            final int x = x0 + (i & 1) * ps, y = y0 + (i >> 1) * ps;
            // mpm_idx is truncated unary up to 2; the remaining mode is 5 fixed bits.
            final int v = flag[i] == 1 ? cabac.decodeBypassTU(2) : cabac.decodeBypassFL(5);
            // Written before the next partition, which may use it as its left or above neighbour.
            fill(ipm, x, y, ps, lumaMode(x, y, flag[i] == 1, v));
        }
        if (chroma != 0) {
            // Bin 0 selects the luma-derived mode; otherwise two bypass bits pick planar, 26, 10
            // or DC, using the mode at the CU origin.
            final int icp = bit(CtxTbl.CHROMA_PRED) == 0 ? 4 : cabac.decodeBypassFL(2), lm = ipm[i4(x0, y0)];
            chromaMode = icp == 4 ? lm : new int[]{0, 26, 10, 1}[icp];
            if (icp < 4 && chromaMode == lm) {
                // A chosen mode equal to the luma mode becomes 34, e.g. icp 1 (mode 26) with luma
                // 26.
                chromaMode = 34;
            }
        }
        // Chroma cbfs start at 0; at depth 0 they are coded rather than inherited.
        tree(x0, y0, x0, y0, log2, 0, 0, 0, 0);
    }

    /** IntraPredModeY from the most probable modes of the left and above neighbours (8.4.2). */
    private int lumaMode(final int x, final int y, final boolean mpm, final int v) {
        // Unavailable or other-slice left neighbours count as DC (1).
        final int a = x > 0 && cuSl[i4(x - 1, y)] == sl.id ? ipm[i4(x - 1, y)] : 1;
        // The above neighbour counts only inside the same CTB; above the CTB row it is DC.
        final int b = (y & (1 << ctbLog2) - 1) != 0 && cuSl[i4(x, y - 1)] == sl.id ? ipm[i4(x, y - 1)] : 1;
        final int[] c;
        if (a == b) {
            // Equal angular neighbours add their two angular neighbours: a = 10 gives {10, 9, 11}.
            c = a < 2 ? new int[]{0, 1, 26} : new int[]{a, 2 + (a + 29) % 32, 2 + (a - 1) % 32};
        } else {
            // Third candidate: planar unless one is planar, then DC unless one is DC, else 26.
            c = new int[]{a, b, a != 0 && b != 0 ? 0 : a != 1 && b != 1 ? 1 : 26};
        }
        if (mpm) {
            return c[v];
        }
        // Maps rem_intra_luma_pred_mode past sorted candidates: {0, 1, 26} with v = 5 steps to 6,
        // then 7, and stops at 26.
        Arrays.sort(c);
        int m = v;
        for (int i = 0; i < 3; i++) {
            if (m >= c[i]) {
                m++;
            }
        }
        return m;
    }

    /**
     * transform_tree (7.3.8.8) with transform_unit (7.3.8.10): (xB, yB) is the parent's origin, pcb/pcr its
     * cbf_cb/cbf_cr; each luma block is reconstructed, then its chroma (4:2:0: at blkIdx 3 below 8x8 luma).
     */
    private void tree(final int x0, final int y0, final int xB, final int yB, final int log2, final int td,
                      final int blk, final int pcb, final int pcr) {
        final boolean split;
        // split_transform_flag is coded only between min and max TB size, below MaxTrafoDepth
        // (intra depth plus one for NxN), and not where NxN forces the first split.
        if (log2 <= maxTbLog2 && log2 > minTbLog2 && td < depthIntra + (intraSplit ? 1 : 0) && !(intraSplit && td == 0)) {
            // Context by size: 32x32 uses 0, 16x16 uses 1, 8x8 uses 2.
            split = bit(CtxTbl.SPLIT_TRANSFORM + 5 - log2) == 1;
        } else {
            split = log2 > maxTbLog2 || intraSplit && td == 0;
        }
        int cb = pcb, cr = pcr;
        // 4x4 luma blocks keep their parent's chroma cbfs, since the parent's chroma is coded with
        // its fourth child.
        if (chroma != 0 && log2 > 2) {
            cb = td == 0 || pcb == 1 ? bit(CtxTbl.CBF_CHROMA + td) : 0;
            cr = td == 0 || pcr == 1 ? bit(CtxTbl.CBF_CHROMA + td) : 0;
        }
        if (split) {
            final int hs = 1 << log2 - 1;
            for (int i = 0; i < 4; i++) {
                tree(x0 + (i & 1) * hs, y0 + (i >> 1) * hs, x0, y0, log2 - 1, td + 1, i, cb, cr);
            }
            return;
        }
        // cbf_luma is read in every leaf of an intra CU; depth 0 uses context 1.
        final int cbfY = bit(CtxTbl.CBF_LUMA + (td == 0 ? 1 : 0));
        // cu_qp_delta is read at most once per quantization group, in the first leaf with a coded
        // block.
        if ((cbfY | cb | cr) != 0 && qpDeltaOn && !qpDeltaCoded) {
            int v = 0;
            // Up to five context bins (first context 0, then 1), then an EG0 bypass suffix.
            while (v < 5 && bit(CtxTbl.CU_QP_DELTA + (v == 0 ? 0 : 1)) == 1) {
                v++;
            }
            if (v == 5) {
                v += cabac.decodeBypassEGK(0);
            }
            if (v > 0 && cabac.decodeBypass() == 1) {
                v = -v;
            }
            final int off = 6 * (bd - 8);
            // Wraps into -QpBdOffsetY..51: 8-bit, prediction 50 and delta +5 give (50 + 5 + 52) %
            // 52 = 3.
            qpY = (qpPred + v + 52 + 2 * off) % (52 + off) - off;
            qpDeltaCoded = true;
        }
        final int n = 1 << log2;
        // Luma is reconstructed before chroma, so a later block can predict from it.
        block(0, x0, y0, log2, ipm[i4(x0, y0)], cbfY);
        edges(x0, y0, n);
        if (chroma != 0 && (log2 > 2 || blk == 3)) {
            // 4:2:0 chroma is half size; for 4x4 luma, one 4x4 chroma block sits at the parent
            // origin, e.g. parent (16, 8) gives chroma (8, 4).
            final int xc = (log2 > 2 ? x0 : xB) >> 1, yc = (log2 > 2 ? y0 : yB) >> 1, l = Math.max(2, log2 - 1);
            block(1, xc, yc, l, chromaMode, cb);
            block(2, xc, yc, l, chromaMode, cr);
        }
    }

    /** Marks the left and top edges of a transform block on the 8x8 grid for deblocking (8.7.2.3). */
    private void edges(final int x0, final int y0, final int n) {
        // A slice with deblocking off marks no edges, so deblock skips them.
        if (sl.dbOff) {
            return;
        }
        // Only left edges on the 8-sample grid inside the picture; slice boundaries count only
        // when lfAcross allows.
        if ((x0 & 7) == 0 && x0 > 0 && (sl.lfAcross || cuSl[i4(x0 - 1, y0)] == sl.id)) {
            for (int y = y0; y < y0 + n; y += 4) {
                edgeV[i4(x0, y)] = 1;
            }
        }
        if ((y0 & 7) == 0 && y0 > 0 && (sl.lfAcross || cuSl[i4(x0, y0 - 1)] == sl.id)) {
            // One flag per 4 samples along the top edge.
            Arrays.fill(edgeH, i4(x0, y0), i4(x0 + n, y0), 1);
        }
    }

    /** Predicts, decodes the residual of and reconstructs one transform block of component c. */
    private void block(final int c, final int x0, final int y0, final int log2, final int mode, final int cbf) {
        final int[] p = c == 0 ? yP : c == 1 ? cbP : crP;
        // Chroma planes are half width and half height; max bounds samples to the component bit
        // depth.
        final int pw = c == 0 ? w : w >> 1, n = 1 << log2, dep = c == 0 ? bd : bdC, max = (1 << dep) - 1;
        // Prediction fills pred with n x n samples, given the availability map and the current
        // slice id.
        Intra.predict(p, pw, c == 0 ? h : h >> 1, x0, y0, n, c, mode, strong, dep, avail, w4, sl.id, pred);
        if (cbf != 0) {
            residual(c, log2, mode, dep);
        }
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                final int v = pred[y * n + x] + (cbf != 0 ? coeff[y * n + x] : 0);
                // Clips to the sample range: 8-bit prediction 250 plus residual 10 stores 255.
                p[(y0 + y) * pw + x0 + x] = v < 0 ? 0 : v > max ? max : v;
            }
        }
        if (c == 0) {
            // Availability is tracked on the luma grid only.
            fill(avail, x0, y0, n, sl.id);
        }
    }

    private int lastPos(final int prefix) {
        // Prefix to position: prefix 6 gives 8 plus 2 suffix bits (8..11), prefix 5 gives 6 plus 1
        // bit.
        return prefix > 3 ? (1 << (prefix >> 1) - 1) * (2 + (prefix & 1)) + cabac.decodeBypassFL((prefix >> 1) - 1) : prefix;
    }

    /** coeff_abs_level_remaining with Rice parameter k (9.3.3.11). */
    private int remaining(final int k) {
        int pre = 0;
        // Unary prefix, capped at 32 bins.
        while (pre < 32 && cabac.decodeBypass() == 1) {
            pre++;
        }
        // Prefix above 3 switches to exp-Golomb style: k 0 with prefix 4 gives 4 plus 1 bit, so
        // 4..5.
        return pre <= 3 ? (pre << k) + cabac.decodeBypassFL(k)
                : ((1 << pre - 3) + 2 << k) + cabac.decodeBypassFL(pre - 3 + k);
    }

    /** residual_coding (7.3.8.11) then scaling and transform (8.6.2 to 8.6.4): the residual lands in coeff. */
    private void residual(final int c, final int log2, final int mode, final int dep) {
        final int n = 1 << log2, nn = n * n;
        // Only significant positions are written below, so the block is cleared first.
        Arrays.fill(coeff, 0, nn, 0);
        // transform_skip_flag exists only for 4x4 non-bypass blocks.
        final boolean ts = tsEnabled && !bypass && log2 == 2 && bit(CtxTbl.TRANSFORM_SKIP + (c > 0 ? 1 : 0)) == 1;
        // Largest prefix: 8x8 allows 5.
        final int max = (log2 << 1) - 1;
        int px = 0, py = 0;
        while (px < max && bit(CtxTbl.LAST_X_PREFIX + CtxTbl.lastCtx(px, log2, c)) == 1) {
            px++;
        }
        while (py < max && bit(CtxTbl.LAST_Y_PREFIX + CtxTbl.lastCtx(py, log2, c)) == 1) {
            py++;
        }
        int lx = lastPos(px), ly = lastPos(py);
        final int scan = CtxTbl.scanIdx(log2, c, mode);
        // Vertical scan codes the last position with x and y swapped.
        if (scan == 2) {
            final int t = lx;
            lx = ly;
            ly = t;
        }
        final int sbLog2 = log2 - 2, nSb = 1 << sbLog2;
        final int[] sbScan = sbLog2 == 0 ? ZERO : CtxTbl.SCAN[sbLog2][scan], pScan = CtxTbl.SCAN[2][scan];
        int lastSb = nSb * nSb - 1, lastP = 15;
        // Finds the scan index of the sub-block holding the last coefficient.
        while (sbScan[lastSb] != (lx >> 2 | ly >> 2 << 4)) {
            lastSb--;
        }
        // Then the scan index of that coefficient within its 4x4.
        while (pScan[lastP] != (lx & 3 | (ly & 3) << 4)) {
            lastP--;
        }
        // csbf uses stride 8, enough for the 8x8 sub-blocks of a 32x32 block.
        final int[] csbf = new int[64], sig = new int[16], abs = new int[16];
        // c1 carries the previous sub-block's final greater1 state into ctxSet.
        int c1 = 1;
        for (int i = lastSb; i >= 0; i--) {
            final int xS = sbScan[i] & 15, yS = sbScan[i] >> 4;
            final int right = xS + 1 < nSb ? csbf[xS + 1 + (yS << 3)] : 0, below = yS + 1 < nSb ? csbf[xS + (yS + 1 << 3)] : 0;
            boolean infer = false;
            // coded_sub_block_flag is coded only between the DC and last sub-blocks; both of those
            // are inferred 1.
            if (i < lastSb && i > 0) {
                csbf[xS + (yS << 3)] = bit(CtxTbl.CODED_SUB_BLOCK + CtxTbl.csbfCtx(right, below, c));
                infer = true;
            } else {
                csbf[xS + (yS << 3)] = 1;
            }
            if (csbf[xS + (yS << 3)] == 0) {
                continue;
            }
            int nz = 0;
            // The last position is significant by definition.
            if (i == lastSb) {
                sig[nz++] = lastP;
            }
            for (int k = i == lastSb ? lastP - 1 : 15; k >= 0; k--) {
                // If the flag was coded and nothing else was significant, position 0 is inferred
                // significant.
                if (k == 0 && infer) {
                    sig[nz++] = 0;
                } else if (bit(CtxTbl.SIG_COEFF + CtxTbl.sigCtx(log2, (xS << 2) + (pScan[k] & 15),
                        (yS << 2) + (pScan[k] >> 4), right + 2 * below, c, scan)) == 1) {
                    sig[nz++] = k;
                    infer = false;
                }
            }
            if (nz == 0) {
                continue;
            }
            final int set = CtxTbl.ctxSet(i, c, c1);
            c1 = 1;
            int firstG1 = -1;
            // sig holds scan positions from high to low; abs starts each at base level 1.
            for (int k = 0; k < nz; k++) {
                abs[k] = 1;
                // Only the first eight coefficients get a greater1 flag.
                if (k < 8) {
                    final int g = bit(CtxTbl.GREATER1 + CtxTbl.greater1Ctx(set, c1, c));
                    c1 = CtxTbl.nextC1(c1, g);
                    if (g == 1) {
                        abs[k] = 2;
                        if (firstG1 < 0) {
                            firstG1 = k;
                        }
                    }
                }
            }
            // One greater2 flag, for the first coefficient above 1.
            if (firstG1 >= 0 && bit(CtxTbl.GREATER2 + CtxTbl.greater2Ctx(set, c)) == 1) {
                abs[firstG1] = 3;
            }
            // Sign hiding applies when the first and last significant scan positions differ by
            // more than 3.
            final boolean hide = signHiding && !bypass && sig[0] - sig[nz - 1] > 3;
            // A hidden sign leaves bit 0 clear, so the last coefficient reads positive from the
            // bits.
            final int signs = hide ? cabac.decodeBypassFL(nz - 1) << 1 : cabac.decodeBypassFL(nz);
            int rice = 0, sum = 0;
            for (int k = 0; k < nz; k++) {
                int a = abs[k];
                // A remaining level is read only when the base reached its cap: 3 at firstG1, 2
                // elsewhere in the first eight, 1 after.
                if (a == (k < 8 ? k == firstG1 ? 3 : 2 : 1)) {
                    a += remaining(rice);
                    // Rice update: rice 0 with a level 4 above 3 moves to 1; it stops at 4.
                    if (a > 3 << rice) {
                        rice = Math.min(rice + 1, 4);
                    }
                }
                sum += a;
                // Signs are read first-coefficient-first; a hidden sign is negative when the level
                // sum is odd.
                if ((signs >> nz - 1 - k & 1) == 1 || hide && k == nz - 1 && (sum & 1) == 1) {
                    a = -a;
                }
                coeff[((yS << 2) + (pScan[sig[k]] >> 4)) * n + (xS << 2) + (pScan[sig[k]] & 15)] = a;
            }
        }
        // Bypass blocks keep the decoded levels as the residual.
        if (bypass) {
            return;
        }
        // Luma adds QpBdOffsetY; chroma maps QpY plus PPS and slice offsets through chromaQp, then
        // adds QpBdOffsetC.
        final int qp = c == 0 ? qpY + 6 * (bd - 8) : chromaQp(qpY + (c == 1 ? cbOff + sl.cbOff : crOff + sl.crOff)) + 6 * (bdC - 8);
        final int shift = dep + log2 - 5;
        // long keeps the later product clear of int overflow for high QP.
        final long scale = (long) LEVEL_SCALE[qp % 6] << qp / 6;
        final int[] m = factors == null ? null : factors[(log2 - 2) * 3 + c];
        for (int i = 0; i < nn; i++) {
            if (coeff[i] != 0) {
                // Clipped to 16 bits: level 1 at qp 28, flat 16, 8-bit 4x4 (shift 5) gives (16384
                // + 16) >> 5 = 512.
                coeff[i] = (int) Math.max(-32768, Math.min(32767,
                        (coeff[i] * scale * (m == null ? 16 : m[i]) + (1L << shift - 1)) >> shift));
            }
        }
        if (ts) {
            // Transform skip scales by 128, then shifts by 20 - bitDepth with rounding (12 for
            // 8-bit).
            final int s = 20 - dep;
            for (int i = 0; i < nn; i++) {
                coeff[i] = (coeff[i] << 7) + (1 << s - 1) >> s;
            }
        } else {
            // The flag is set only for 4x4 luma blocks.
            Transform.inverse(coeff, n, c == 0 && log2 == 2, dep);
        }
    }

    /** QpC of the 4:2:0 table 8-10 for qPi (clipped to -QpBdOffsetC..57 first). */
    private int chromaQp(final int qpi) {
        // qPi 40 yields QPC[10] = 36; 50 yields 44.
        final int q = Math.max(-6 * (bdC - 8), Math.min(57, qpi));
        return q < 30 ? q : q > 43 ? q - 6 : QPC[q - 30];
    }

    private Picture finish() {
        // SAO must read deblocked samples, so deblocking runs first.
        deblock();
        for (int c = 0; c < (chroma == 0 ? 1 : 3); c++) {
            saoPlane(c);
        }
        final Picture pic = new Picture();
        pic.width = w - confL - confR;
        pic.height = h - confT - confB;
        pic.chromaFormat = chroma;
        pic.bitDepth = bd;
        pic.bitDepthC = bdC;
        pic.matrix = matrix;
        pic.fullRange = fullRange;
        pic.y = crop(yP, w, confL, confT, pic.width, pic.height);
        if (chroma != 0) {
            // Odd cropped widths round up: 101 luma columns give 51 chroma.
            final int cw = pic.width + 1 >> 1, ch = pic.height + 1 >> 1;
            pic.cb = crop(cbP, w >> 1, confL >> 1, confT >> 1, cw, ch);
            pic.cr = crop(crP, w >> 1, confL >> 1, confT >> 1, cw, ch);
        }
        return pic;
    }

    private static int[] crop(final int[] p, final int stride, final int x0, final int y0, final int cw, final int ch) {
        final int[] out = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            System.arraycopy(p, (y0 + y) * stride + x0, out, y * cw, cw);
        }
        return out;
    }

    /** Deblocking (8.7.2): all vertical edges of the picture, then all horizontal ones; every edge has Bs 2. */
    private void deblock() {
        for (int dir = 0; dir < 2; dir++) {
            final int[] e = dir == 0 ? edgeV : edgeH;
            // All vertical edges come before any horizontal one, which read the vertically
            // filtered samples.
            for (int y = 0; y < h; y += 4) {
                for (int x = 0; x < w; x += 4) {
                    if (e[i4(x, y)] == 0) {
                        continue;
                    }
                    final int pi = dir == 0 ? i4(x - 1, y) : i4(x, y - 1), qi = i4(x, y);
                    // Offsets come from the slice of the CTB holding the Q side.
                    final Slice s = ctbSlice[(y >> ctbLog2) * wCtb + (x >> ctbLog2)];
                    // Samples of a bypass CU are not changed.
                    final boolean noP = bypassMap[pi] != 0, noQ = bypassMap[qi] != 0;
                    final int qpL = qpMap[pi] + qpMap[qi] + 1 >> 1;
                    final int bt = BETA[Math.max(0, Math.min(51, qpL + (s.beta << 1)))] << bd - 8;
                    final int t = TC[Math.max(0, Math.min(53, qpL + 2 + (s.tc << 1)))] << bd - 8;
                    // Step across the edge is 1 for vertical edges and the row stride for
                    // horizontal ones.
                    final int across = dir == 0 ? 1 : w;
                    lumaEdge(y * w + x, across, dir == 0 ? w : 1, bt, t, noP, noQ);
                    // Chroma edges lie on an 8-sample chroma grid, so luma x (or y) must be a
                    // multiple of 16 and each 4-line chroma segment covers 8 luma lines.
                    if (chroma != 0 && ((dir == 0 ? x : y) & 15) == 0 && ((dir == 0 ? y : x) & 7) == 0) {
                        for (int c = 1; c < 3; c++) {
                            // Chroma uses the PPS offsets only, not the slice ones.
                            final int qpc = chromaQp(qpL + (c == 1 ? cbOff : crOff));
                            final int tc2 = TC[Math.max(0, Math.min(53, qpc + 2 + (s.tc << 1)))] << bdC - 8;
                            chromaEdge(c == 1 ? cbP : crP, (y >> 1) * (w >> 1) + (x >> 1), dir == 0 ? 1 : w >> 1,
                                    dir == 0 ? w >> 1 : 1, tc2, noP, noQ);
                        }
                    }
                }
            }
        }
    }

    /** Filters one 4-line luma edge segment; q0 of line 0 at o, step across the edge, along between lines. */
    private void lumaEdge(final int o, final int a, final int along, final int beta, final int tc,
                          final boolean noP, final boolean noQ) {
        final int[] p = yP;
        final int o3 = o + 3 * along;
        final int dp0 = Math.abs(p[o - 3 * a] - 2 * p[o - 2 * a] + p[o - a]), dp3 = Math.abs(p[o3 - 3 * a] - 2 * p[o3 - 2 * a] + p[o3 - a]);
        final int dq0 = Math.abs(p[o + 2 * a] - 2 * p[o + a] + p[o]), dq3 = Math.abs(p[o3 + 2 * a] - 2 * p[o3 + a] + p[o3]);
        if (dp0 + dq0 + dp3 + dq3 >= beta) {
            return;
        }
        final boolean strongF = strongLine(o, a, 2 * (dp0 + dq0), beta, tc) && strongLine(o3, a, 2 * (dp3 + dq3), beta, tc);
        // ep and eq allow changing p1 and q1 when each side is smooth enough.
        final int side = (beta + (beta >> 1)) >> 3, max = (1 << bd) - 1;
        final boolean ep = dp0 + dp3 < side, eq = dq0 + dq3 < side;
        for (int k = 0; k < 4; k++) {
            final int q = o + k * along;
            final int p0 = p[q - a], p1 = p[q - 2 * a], p2 = p[q - 3 * a], p3 = p[q - 4 * a];
            final int q0 = p[q], q1 = p[q + a], q2 = p[q + 2 * a], q3 = p[q + 3 * a];
            if (strongF) {
                // Strong filtering clips every change to plus or minus 2 * tc.
                final int t2 = 2 * tc;
                if (!noP) {
                    p[q - a] = clip(p0 - t2, p0 + t2, p2 + 2 * p1 + 2 * p0 + 2 * q0 + q1 + 4 >> 3);
                    p[q - 2 * a] = clip(p1 - t2, p1 + t2, p2 + p1 + p0 + q0 + 2 >> 2);
                    p[q - 3 * a] = clip(p2 - t2, p2 + t2, 2 * p3 + 3 * p2 + p1 + p0 + q0 + 4 >> 3);
                }
                if (!noQ) {
                    p[q] = clip(q0 - t2, q0 + t2, p1 + 2 * p0 + 2 * q0 + 2 * q1 + q2 + 4 >> 3);
                    p[q + a] = clip(q1 - t2, q1 + t2, p0 + q0 + q1 + q2 + 2 >> 2);
                    p[q + 2 * a] = clip(q2 - t2, q2 + t2, p0 + q0 + q1 + 3 * q2 + 2 * q3 + 4 >> 3);
                }
            } else {
                int dl = 9 * (q0 - p0) - 3 * (q1 - p1) + 8 >> 4;
                // Normal filtering is skipped on a line when the step exceeds ten times tc.
                if (Math.abs(dl) < tc * 10) {
                    dl = clip(-tc, tc, dl);
                    // p1 and q1 changes are clipped to half of tc.
                    final int t = tc >> 1;
                    if (!noP) {
                        p[q - a] = clip(0, max, p0 + dl);
                        if (ep) {
                            p[q - 2 * a] = clip(0, max, p1 + clip(-t, t, (p2 + p0 + 1 >> 1) - p1 + dl >> 1));
                        }
                    }
                    if (!noQ) {
                        p[q] = clip(0, max, q0 - dl);
                        if (eq) {
                            p[q + a] = clip(0, max, q1 + clip(-t, t, (q2 + q0 + 1 >> 1) - q1 - dl >> 1));
                        }
                    }
                }
            }
        }
    }

    private boolean strongLine(final int o, final int a, final int dpq, final int beta, final int tc) {
        final int[] p = yP;
        // Strong if second differences, flatness over four samples and the step across the edge
        // are all small against beta and tc.
        return dpq < beta >> 2 && Math.abs(p[o - 4 * a] - p[o - a]) + Math.abs(p[o] - p[o + 3 * a]) < beta >> 3
                && Math.abs(p[o - a] - p[o]) < 5 * tc + 1 >> 1;
    }

    private void chromaEdge(final int[] p, final int o, final int a, final int along, final int tc,
                            final boolean noP, final boolean noQ) {
        final int max = (1 << bdC) - 1;
        for (int k = 0; k < 4; k++) {
            final int q = o + k * along;
            final int p0 = p[q - a], q0 = p[q];
            // Delta ((q0 - p0) * 4 + p1 - q1 + 4) >> 3, clipped to plus or minus tc; only p0 and
            // q0 change.
            final int dl = clip(-tc, tc, ((q0 - p0 << 2) + p[q - 2 * a] - p[q + a] + 4) >> 3);
            if (!noP) {
                p[q - a] = clip(0, max, p0 + dl);
            }
            if (!noQ) {
                p[q] = clip(0, max, q0 - dl);
            }
        }
    }

    private static int clip(final int lo, final int hi, final int v) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** SAO (8.7.3) of component c over the deblocked picture. */
    private void saoPlane(final int c) {
        final int[] dst = c == 0 ? yP : c == 1 ? cbP : crP;
        // Reads from a copy so every sample sees its neighbours' values before SAO.
        final int[] src = dst.clone();
        // cs is the CTB size in this plane's samples.
        final int sh = c == 0 ? 0 : 1, pw = w >> sh, ph = h >> sh, cs = 1 << ctbLog2 - sh;
        final int dep = c == 0 ? bd : bdC, max = (1 << dep) - 1;
        for (int ctb = 0; ctb < ctbSlice.length; ctb++) {
            final Slice s = ctbSlice[ctb];
            final int[] prm = sao[ctb * 3 + c];
            // Skips CTBs not decoded, without parameters, with SAO off, or whose slice disabled
            // this component.
            if (s == null || prm == null || prm[0] == 0 || (c == 0 ? !s.saoLuma : !s.saoChroma)) {
                continue;
            }
            final int x0 = ctb % wCtb * cs, y0 = ctb / wCtb * cs, cls = prm[1];
            // Edge class 0 compares left and right, 1 up and down, 2 and 3 the two diagonals.
            final int hp = cls == 0 ? -1 : cls == 1 ? 0 : cls == 2 ? -1 : 1, vp = cls == 0 ? 0 : -1;
            for (int y = y0; y < Math.min(ph, y0 + cs); y++) {
                for (int x = x0; x < Math.min(pw, x0 + cs); x++) {
                    if (bypassMap[i4(x << sh, y << sh)] != 0) {
                        continue;
                    }
                    final int v = src[y * pw + x];
                    int off = 0;
                    if (prm[0] == 1) {
                        // Band index relative to the band position, modulo 32: 8-bit v 100 is band
                        // 12, position 11 gives k 1 and offset prm[3].
                        final int k = (v >> dep - 5) - prm[1] & 31;
                        if (k < 4) {
                            off = prm[2 + k];
                        }
                    } else {
                        final int ax = x + hp, ay = y + vp, bx = x - hp, by = y - vp;
                        // Edge samples are left alone when a neighbour is outside the plane or
                        // across a blocked slice boundary.
                        if (ax < 0 || ay < 0 || bx < 0 || by < 0 || ax >= pw || bx >= pw || ay >= ph || by >= ph
                                || cut(s, ax << sh, ay << sh) || cut(s, bx << sh, by << sh)) {
                            continue;
                        }
                        final int e = 2 + Integer.signum(v - src[ay * pw + ax]) + Integer.signum(v - src[by * pw + bx]);
                        // Category 2 adds nothing; 0 and 1 use the first two offsets, 3 and 4 the
                        // last two.
                        off = e == 2 ? 0 : prm[e < 2 ? 2 + e : 1 + e];
                    }
                    dst[y * pw + x] = clip(0, max, v + off);
                }
            }
        }
    }

    /** Whether SAO of a sample in slice s must not use the luma position (x, y) of another slice. */
    private boolean cut(final Slice s, final int x, final int y) {
        // Slice of the CTB holding the neighbouring sample.
        final Slice o = ctbSlice[(y >> ctbLog2) * wCtb + (x >> ctbLog2)];
        // The later slice's flag decides: an earlier neighbour uses s's flag, a later one its own.
        return o != s && !(o.id < s.id ? s.lfAcross : o.lfAcross);
    }
}
