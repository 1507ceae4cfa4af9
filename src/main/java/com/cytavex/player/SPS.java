/*
 * Holds one H.264 sequence parameter set as plain fields in bitstream order. load first strips
 * emulation prevention bytes to get the RBSP, then reads each syntax element with
 * LoggingBitReader; fields whose presence flag is 0 keep their defaults or stay null. write
 * reverses this with ExpGolombWriter, derives each presence flag from whether its field is null,
 * then adds trailing bits and puts emulation prevention back. Fields may be edited between load
 * and write, but each reading method must stay the mirror of its writing one: same conditions,
 * same order, or the rewritten SPS misparses.
 */
package com.cytavex.player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import unnamed.ExpGolombWriter;
import unnamed.LoggingBitReader;

/**
 * An H.264 sequence parameter set NAL unit (ITU-T H.264, 7.3.2.1.1 and E.1.1): read from its bytes,
 * changed and written back, with emulation prevention bytes removed on reading and restored on
 * writing.
 */
final class SPS {

    /** The VUI parameters of an SPS. */
    static final class VUIParameters {

        /** The bitstream restriction of the VUI. */
        static final class BitstreamRestriction {
            boolean motion_vectors_over_pic_boundaries_flag;
            int max_bytes_per_pic_denom;
            int max_bits_per_mb_denom;
            int log2_max_mv_length_horizontal;
            int log2_max_mv_length_vertical;
            int num_reorder_frames;
            int max_dec_frame_buffering;
        }

        boolean aspect_ratio_info_present_flag;
        int aspect_ratio_idc;
        int sar_width;
        int sar_height;
        boolean overscan_info_present_flag;
        boolean overscan_appropriate_flag;
        boolean video_signal_type_present_flag;
        int video_format;
        boolean video_full_range_flag;
        boolean colour_description_present_flag;
        int colour_primaries;
        int transfer_characteristics;
        int matrix_coefficients;
        boolean chroma_loc_info_present_flag;
        int chroma_sample_loc_type_top_field;
        int chroma_sample_loc_type_bottom_field;
        boolean timing_info_present_flag;
        /**
         * num_units_in_tick and time_scale are 32-bit unsigned in the stream, so they are kept as
         * long so that values of 2^31 and above stay positive.
         */
        long num_units_in_tick;
        long time_scale;
        boolean fixed_frame_rate_flag;
        /**
         * NAL and VCL HRD parameters in the array layout readHrd builds; each is null when its
         * present flag was 0, and write sets that flag from whether the field is null.
         */
        int[] nalHrd;
        int[] vclHrd;
        boolean low_delay_hrd_flag;
        boolean pic_struct_present_flag;
        BitstreamRestriction bitstreamRestriction;
    }

    /**
     * The whole NAL header byte, kept raw so write puts it back unchanged.
     */
    int nal_header;
    int profile_idc;
    /**
     * The constraint_set flags and reserved bits kept together as one byte, not split.
     */
    int constraint_flags;
    int level_idc;
    int seq_parameter_set_id;
    /**
     * 1 is the value the standard infers when the profile carries no chroma fields; it also
     * decides whether load expects 8 or 12 scaling lists.
     */
    int chroma_format_idc = 1;
    boolean separate_colour_plane_flag;
    int bit_depth_luma_minus8;
    int bit_depth_chroma_minus8;
    boolean qpprime_y_zero_transform_bypass_flag;
    /** The delta_scale values of each scaling list present, null for an absent one. */
    int[][] scalingLists;
    int log2_max_frame_num_minus4;
    int pic_order_cnt_type;
    int log2_max_pic_order_cnt_lsb_minus4;
    boolean delta_pic_order_always_zero_flag;
    int offset_for_non_ref_pic;
    int offset_for_top_to_bottom_field;
    /**
     * Set only when pic_order_cnt_type is 1, and write then reads its length, so it must not be
     * null in that case.
     */
    int[] offset_for_ref_frame;
    int num_ref_frames;
    boolean gaps_in_frame_num_value_allowed_flag;
    int pic_width_in_mbs_minus1;
    int pic_height_in_map_units_minus1;
    boolean frame_mbs_only_flag;
    boolean mb_adaptive_frame_field_flag;
    boolean direct_8x8_inference_flag;
    /**
     * The four frame_crop offsets in stream order; null when frame_cropping_flag is 0.
     */
    int[] frameCrop;
    VUIParameters vuiParams;

    /**
     * Lists the profiles whose SPS carry chroma_format_idc, bit depths and the scaling matrix;
     * load and write both ask it, so they branch alike. Changing profile_idc into or out of this
     * set changes which fields write emits.
     */
    private static boolean hasChromaInfo(int profile) {
        switch (profile) {
            case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
                return true;
            default:
                return false;
        }
    }

    /** Reads the SPS NAL unit, header byte included, from length bytes of data at offset. */
    void load(byte[] data, int offset, int length) throws IOException {
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            // A 03 that follows two zeros is dropped whatever comes after it, and the zero count
            // restarts. For example, 00 00 03 01 becomes 00 00 01, and 00 00 03 00 00 03 01
            // becomes 00 00 00 00 01.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            // Only a zero byte adds to the count; any other byte resets it.
            zeros = b == 0 ? zeros + 1 : 0;
            rbsp.write(b);
        }
        LoggingBitReader in = new LoggingBitReader(new ByteArrayInputStream(rbsp.toByteArray()));
        // The data starts at the header byte, so that byte is read as a field before profile_idc.
        nal_header = (int) in.readBitsLogged(8, "nal_header");
        profile_idc = (int) in.readBitsLogged(8, "profile_idc");
        constraint_flags = (int) in.readBitsLogged(8, "constraint_flags");
        level_idc = (int) in.readBitsLogged(8, "level_idc");
        seq_parameter_set_id = in.readUnsignedExpGolomb("seq_parameter_set_id");
        if (hasChromaInfo(profile_idc)) {
            chroma_format_idc = in.readUnsignedExpGolomb("chroma_format_idc");
            // separate_colour_plane_flag exists only for 4:4:4, that is chroma_format_idc 3.
            if (chroma_format_idc == 3)
                separate_colour_plane_flag = in.readFlag("separate_colour_plane_flag");
            bit_depth_luma_minus8 = in.readUnsignedExpGolomb("bit_depth_luma_minus8");
            bit_depth_chroma_minus8 = in.readUnsignedExpGolomb("bit_depth_chroma_minus8");
            qpprime_y_zero_transform_bypass_flag = in.readFlag("qpprime_y_zero_transform_bypass_flag");
            if (in.readFlag("seq_scaling_matrix_present_flag")) {
                // There are 8 lists, or 12 when chroma_format_idc is 3. Lists 0 to 5 are 4x4 with
                // 16 coefficients and the rest are 8x8 with 64. A list whose flag is 0 stays null,
                // and write turns that null back into a 0 flag.
                scalingLists = new int[chroma_format_idc != 3 ? 8 : 12][];
                for (int i = 0; i < scalingLists.length; i++) {
                    if (in.readFlag("seq_scaling_list_present_flag"))
                        scalingLists[i] = readScalingList(in, i < 6 ? 16 : 64);
                }
            }
        }
        log2_max_frame_num_minus4 = in.readUnsignedExpGolomb("log2_max_frame_num_minus4");
        pic_order_cnt_type = in.readUnsignedExpGolomb("pic_order_cnt_type");
        // Type 0 adds one field, type 1 adds the offset cycle, and type 2 adds nothing.
        if (pic_order_cnt_type == 0) {
            log2_max_pic_order_cnt_lsb_minus4 = in.readUnsignedExpGolomb("log2_max_pic_order_cnt_lsb_minus4");
        } else if (pic_order_cnt_type == 1) {
            delta_pic_order_always_zero_flag = in.readFlag("delta_pic_order_always_zero_flag");
            offset_for_non_ref_pic = in.readSignedExpGolomb("offset_for_non_ref_pic");
            offset_for_top_to_bottom_field = in.readSignedExpGolomb("offset_for_top_to_bottom_field");
            // The cycle length read from the stream sizes the array, so it holds one signed offset
            // per frame in the cycle.
            offset_for_ref_frame = new int[in.readUnsignedExpGolomb("num_ref_frames_in_pic_order_cnt_cycle")];
            for (int i = 0; i < offset_for_ref_frame.length; i++)
                offset_for_ref_frame[i] = in.readSignedExpGolomb("offset_for_ref_frame");
        }
        num_ref_frames = in.readUnsignedExpGolomb("num_ref_frames");
        gaps_in_frame_num_value_allowed_flag = in.readFlag("gaps_in_frame_num_value_allowed_flag");
        pic_width_in_mbs_minus1 = in.readUnsignedExpGolomb("pic_width_in_mbs_minus1");
        pic_height_in_map_units_minus1 = in.readUnsignedExpGolomb("pic_height_in_map_units_minus1");
        frame_mbs_only_flag = in.readFlag("frame_mbs_only_flag");
        // mb_adaptive_frame_field_flag is present only when frames may be coded as fields.
        if (!frame_mbs_only_flag)
            mb_adaptive_frame_field_flag = in.readFlag("mb_adaptive_frame_field_flag");
        direct_8x8_inference_flag = in.readFlag("direct_8x8_inference_flag");
        if (in.readFlag("frame_cropping_flag")) {
            frameCrop = new int[4];
            for (int i = 0; i < 4; i++)
                frameCrop[i] = in.readUnsignedExpGolomb("frame_crop_offset");
        }
        // Parsing stops after the VUI; the trailing bits and anything after them are not read.
        if (in.readFlag("vui_parameters_present_flag"))
            vuiParams = readVui(in);
    }

    /**
     * Stores the raw delta_scale values, not the scales, so write can replay them exactly. The
     * list ends after size entries or as soon as the running scale reaches 0.
     */
    private static int[] readScalingList(LoggingBitReader in, int size) throws IOException {
        int[] deltas = new int[size];
        int count = 0;
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size && nextScale != 0; j++) {
            deltas[count++] = in.readSignedExpGolomb("delta_scale");
            // Adding 256 keeps the sum non-negative before %, since Java's % keeps the sign of the
            // dividend. For example, 8 + (-20) + 256 = 244. With lastScale 8 and a delta of -8 the
            // result is 0, so the loop stops after that one entry.
            nextScale = (lastScale + deltas[count - 1] + 256) % 256;
            if (nextScale != 0)
                lastScale = nextScale;
        }
        // The list is cut to the deltas actually read, because write emits every entry and does
        // not work out where to stop. A list built by hand must itself end where the scale reaches
        // 0 or fill all size entries.
        int[] read = new int[count];
        System.arraycopy(deltas, 0, read, 0, count);
        return read;
    }

    private static VUIParameters readVui(LoggingBitReader in) throws IOException {
        VUIParameters vui = new VUIParameters();
        vui.aspect_ratio_info_present_flag = in.readFlag("aspect_ratio_info_present_flag");
        if (vui.aspect_ratio_info_present_flag) {
            vui.aspect_ratio_idc = (int) in.readBitsLogged(8, "aspect_ratio_idc");
            // Only aspect_ratio_idc 255, Extended_SAR in the standard, carries an explicit width
            // and height.
            if (vui.aspect_ratio_idc == 255) {
                vui.sar_width = (int) in.readBitsLogged(16, "sar_width");
                vui.sar_height = (int) in.readBitsLogged(16, "sar_height");
            }
        }
        vui.overscan_info_present_flag = in.readFlag("overscan_info_present_flag");
        if (vui.overscan_info_present_flag)
            vui.overscan_appropriate_flag = in.readFlag("overscan_appropriate_flag");
        vui.video_signal_type_present_flag = in.readFlag("video_signal_type_present_flag");
        if (vui.video_signal_type_present_flag) {
            vui.video_format = (int) in.readBitsLogged(3, "video_format");
            vui.video_full_range_flag = in.readFlag("video_full_range_flag");
            vui.colour_description_present_flag = in.readFlag("colour_description_present_flag");
            if (vui.colour_description_present_flag) {
                vui.colour_primaries = (int) in.readBitsLogged(8, "colour_primaries");
                vui.transfer_characteristics = (int) in.readBitsLogged(8, "transfer_characteristics");
                vui.matrix_coefficients = (int) in.readBitsLogged(8, "matrix_coefficients");
            }
        }
        vui.chroma_loc_info_present_flag = in.readFlag("chroma_loc_info_present_flag");
        if (vui.chroma_loc_info_present_flag) {
            vui.chroma_sample_loc_type_top_field = in.readUnsignedExpGolomb("chroma_sample_loc_type_top_field");
            vui.chroma_sample_loc_type_bottom_field = in.readUnsignedExpGolomb("chroma_sample_loc_type_bottom_field");
        }
        vui.timing_info_present_flag = in.readFlag("timing_info_present_flag");
        if (vui.timing_info_present_flag) {
            vui.num_units_in_tick = in.readBitsLogged(32, "num_units_in_tick");
            vui.time_scale = in.readBitsLogged(32, "time_scale");
            vui.fixed_frame_rate_flag = in.readFlag("fixed_frame_rate_flag");
        }
        if (in.readFlag("nal_hrd_parameters_present_flag"))
            vui.nalHrd = readHrd(in);
        if (in.readFlag("vcl_hrd_parameters_present_flag"))
            vui.vclHrd = readHrd(in);
        // low_delay_hrd_flag is present only when at least one HRD set was read; writeVui checks
        // the same condition.
        if (vui.nalHrd != null || vui.vclHrd != null)
            vui.low_delay_hrd_flag = in.readFlag("low_delay_hrd_flag");
        vui.pic_struct_present_flag = in.readFlag("pic_struct_present_flag");
        if (in.readFlag("bitstream_restriction_flag")) {
            VUIParameters.BitstreamRestriction br = new VUIParameters.BitstreamRestriction();
            br.motion_vectors_over_pic_boundaries_flag = in.readFlag("motion_vectors_over_pic_boundaries_flag");
            br.max_bytes_per_pic_denom = in.readUnsignedExpGolomb("max_bytes_per_pic_denom");
            br.max_bits_per_mb_denom = in.readUnsignedExpGolomb("max_bits_per_mb_denom");
            br.log2_max_mv_length_horizontal = in.readUnsignedExpGolomb("log2_max_mv_length_horizontal");
            br.log2_max_mv_length_vertical = in.readUnsignedExpGolomb("log2_max_mv_length_vertical");
            br.num_reorder_frames = in.readUnsignedExpGolomb("num_reorder_frames");
            br.max_dec_frame_buffering = in.readUnsignedExpGolomb("max_dec_frame_buffering");
            vui.bitstreamRestriction = br;
        }
        return vui;
    }

    /** HRD parameters as read: cpb count, the two scales, each cpb's three values, then the four lengths. */
    private static int[] readHrd(LoggingBitReader in) throws IOException {
        // hrd[0] stores the real count, not the count minus one, and writeHrd takes the 1 back
        // off. For example, cpb_cnt_minus1 = 0 gives a 10-entry array: count, the two scales, bit
        // rate, size and cbr for the one cpb, then the four 5-bit lengths.
        int cpbCount = in.readUnsignedExpGolomb("cpb_cnt_minus1") + 1;
        int[] hrd = new int[3 + 3 * cpbCount + 4];
        hrd[0] = cpbCount;
        hrd[1] = (int) in.readBitsLogged(4, "bit_rate_scale");
        hrd[2] = (int) in.readBitsLogged(4, "cpb_size_scale");
        for (int i = 0; i < cpbCount; i++) {
            hrd[3 + 3 * i] = in.readUnsignedExpGolomb("bit_rate_value_minus1");
            hrd[4 + 3 * i] = in.readUnsignedExpGolomb("cpb_size_value_minus1");
            hrd[5 + 3 * i] = in.readFlag("cbr_flag") ? 1 : 0;
        }
        for (int i = 0; i < 4; i++)
            hrd[3 + 3 * cpbCount + i] = (int) in.readBitsLogged(5, "hrd_length");
        return hrd;
    }

    /** The SPS NAL unit, header byte included. */
    byte[] write() throws IOException {
        // The RBSP is built first, and emulation prevention is applied afterwards to the finished
        // bytes.
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        ExpGolombWriter out = new ExpGolombWriter(rbsp);
        out.writeBitsLabeled(nal_header, 8, "nal_header");
        out.writeBitsLabeled(profile_idc, 8, "profile_idc");
        out.writeBitsLabeled(constraint_flags, 8, "constraint_flags");
        out.writeBitsLabeled(level_idc, 8, "level_idc");
        out.writeUnsignedLabeled(seq_parameter_set_id, "seq_parameter_set_id");
        if (hasChromaInfo(profile_idc)) {
            out.writeUnsignedLabeled(chroma_format_idc, "chroma_format_idc");
            if (chroma_format_idc == 3)
                out.writeFlagLabeled(separate_colour_plane_flag, "separate_colour_plane_flag");
            out.writeUnsignedLabeled(bit_depth_luma_minus8, "bit_depth_luma_minus8");
            out.writeUnsignedLabeled(bit_depth_chroma_minus8, "bit_depth_chroma_minus8");
            out.writeFlagLabeled(qpprime_y_zero_transform_bypass_flag, "qpprime_y_zero_transform_bypass_flag");
            // Each presence flag comes from whether its field is null, so setting a field to null
            // drops that element from the output.
            out.writeFlagLabeled(scalingLists != null, "seq_scaling_matrix_present_flag");
            if (scalingLists != null) {
                for (int[] list : scalingLists) {
                    out.writeFlagLabeled(list != null, "seq_scaling_list_present_flag");
                    if (list != null) {
                        for (int delta : list)
                            out.writeSignedLabeled(delta, "delta_scale");
                    }
                }
            }
        }
        out.writeUnsignedLabeled(log2_max_frame_num_minus4, "log2_max_frame_num_minus4");
        out.writeUnsignedLabeled(pic_order_cnt_type, "pic_order_cnt_type");
        if (pic_order_cnt_type == 0) {
            out.writeUnsignedLabeled(log2_max_pic_order_cnt_lsb_minus4, "log2_max_pic_order_cnt_lsb_minus4");
        } else if (pic_order_cnt_type == 1) {
            out.writeFlagLabeled(delta_pic_order_always_zero_flag, "delta_pic_order_always_zero_flag");
            out.writeSignedLabeled(offset_for_non_ref_pic, "offset_for_non_ref_pic");
            out.writeSignedLabeled(offset_for_top_to_bottom_field, "offset_for_top_to_bottom_field");
            // The cycle length is written from the array, so it always matches the number of
            // offsets that follow.
            out.writeUnsignedLabeled(offset_for_ref_frame.length, "num_ref_frames_in_pic_order_cnt_cycle");
            for (int offset : offset_for_ref_frame)
                out.writeSignedLabeled(offset, "offset_for_ref_frame");
        }
        out.writeUnsignedLabeled(num_ref_frames, "num_ref_frames");
        out.writeFlagLabeled(gaps_in_frame_num_value_allowed_flag, "gaps_in_frame_num_value_allowed_flag");
        out.writeUnsignedLabeled(pic_width_in_mbs_minus1, "pic_width_in_mbs_minus1");
        out.writeUnsignedLabeled(pic_height_in_map_units_minus1, "pic_height_in_map_units_minus1");
        out.writeFlagLabeled(frame_mbs_only_flag, "frame_mbs_only_flag");
        if (!frame_mbs_only_flag)
            out.writeFlagLabeled(mb_adaptive_frame_field_flag, "mb_adaptive_frame_field_flag");
        out.writeFlagLabeled(direct_8x8_inference_flag, "direct_8x8_inference_flag");
        out.writeFlagLabeled(frameCrop != null, "frame_cropping_flag");
        if (frameCrop != null) {
            for (int crop : frameCrop)
                out.writeUnsignedLabeled(crop, "frame_crop_offset");
        }
        out.writeFlagLabeled(vuiParams != null, "vui_parameters_present_flag");
        if (vuiParams != null)
            writeVui(out, vuiParams);
        // Trailing bits are added before the scan below, so the scan covers those bytes too.
        out.writeTrailingBits();

        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        int zeros = 0;
        for (byte b : rbsp.toByteArray()) {
            // The mask stops bytes 0x80 to 0xFF, which are negative as Java bytes, from passing as
            // <= 3. For example, 00 00 01 becomes 00 00 03 01, and 00 00 00 00 becomes 00 00 03 00
            // 00, because the count restarts after each inserted 03.
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            nal.write(b);
        }
        return nal.toByteArray();
    }

    /**
     * Writes the fields in the same order and under the same conditions as readVui, so any branch
     * changed there must change here too.
     */
    private static void writeVui(ExpGolombWriter out, VUIParameters vui) throws IOException {
        out.writeFlagLabeled(vui.aspect_ratio_info_present_flag, "aspect_ratio_info_present_flag");
        if (vui.aspect_ratio_info_present_flag) {
            out.writeBitsLabeled(vui.aspect_ratio_idc, 8, "aspect_ratio_idc");
            if (vui.aspect_ratio_idc == 255) {
                out.writeBitsLabeled(vui.sar_width, 16, "sar_width");
                out.writeBitsLabeled(vui.sar_height, 16, "sar_height");
            }
        }
        out.writeFlagLabeled(vui.overscan_info_present_flag, "overscan_info_present_flag");
        if (vui.overscan_info_present_flag)
            out.writeFlagLabeled(vui.overscan_appropriate_flag, "overscan_appropriate_flag");
        out.writeFlagLabeled(vui.video_signal_type_present_flag, "video_signal_type_present_flag");
        if (vui.video_signal_type_present_flag) {
            out.writeBitsLabeled(vui.video_format, 3, "video_format");
            out.writeFlagLabeled(vui.video_full_range_flag, "video_full_range_flag");
            out.writeFlagLabeled(vui.colour_description_present_flag, "colour_description_present_flag");
            if (vui.colour_description_present_flag) {
                out.writeBitsLabeled(vui.colour_primaries, 8, "colour_primaries");
                out.writeBitsLabeled(vui.transfer_characteristics, 8, "transfer_characteristics");
                out.writeBitsLabeled(vui.matrix_coefficients, 8, "matrix_coefficients");
            }
        }
        out.writeFlagLabeled(vui.chroma_loc_info_present_flag, "chroma_loc_info_present_flag");
        if (vui.chroma_loc_info_present_flag) {
            out.writeUnsignedLabeled(vui.chroma_sample_loc_type_top_field, "chroma_sample_loc_type_top_field");
            out.writeUnsignedLabeled(vui.chroma_sample_loc_type_bottom_field, "chroma_sample_loc_type_bottom_field");
        }
        out.writeFlagLabeled(vui.timing_info_present_flag, "timing_info_present_flag");
        if (vui.timing_info_present_flag) {
            out.writeBitsLabeled(vui.num_units_in_tick, 32, "num_units_in_tick");
            out.writeBitsLabeled(vui.time_scale, 32, "time_scale");
            out.writeFlagLabeled(vui.fixed_frame_rate_flag, "fixed_frame_rate_flag");
        }
        // Each HRD present flag comes from whether its array is null, as readVui set it.
        out.writeFlagLabeled(vui.nalHrd != null, "nal_hrd_parameters_present_flag");
        if (vui.nalHrd != null)
            writeHrd(out, vui.nalHrd);
        out.writeFlagLabeled(vui.vclHrd != null, "vcl_hrd_parameters_present_flag");
        if (vui.vclHrd != null)
            writeHrd(out, vui.vclHrd);
        if (vui.nalHrd != null || vui.vclHrd != null)
            out.writeFlagLabeled(vui.low_delay_hrd_flag, "low_delay_hrd_flag");
        out.writeFlagLabeled(vui.pic_struct_present_flag, "pic_struct_present_flag");
        VUIParameters.BitstreamRestriction br = vui.bitstreamRestriction;
        out.writeFlagLabeled(br != null, "bitstream_restriction_flag");
        if (br != null) {
            out.writeFlagLabeled(br.motion_vectors_over_pic_boundaries_flag, "motion_vectors_over_pic_boundaries_flag");
            out.writeUnsignedLabeled(br.max_bytes_per_pic_denom, "max_bytes_per_pic_denom");
            out.writeUnsignedLabeled(br.max_bits_per_mb_denom, "max_bits_per_mb_denom");
            out.writeUnsignedLabeled(br.log2_max_mv_length_horizontal, "log2_max_mv_length_horizontal");
            out.writeUnsignedLabeled(br.log2_max_mv_length_vertical, "log2_max_mv_length_vertical");
            out.writeUnsignedLabeled(br.num_reorder_frames, "num_reorder_frames");
            out.writeUnsignedLabeled(br.max_dec_frame_buffering, "max_dec_frame_buffering");
        }
    }

    private static void writeHrd(ExpGolombWriter out, int[] hrd) throws IOException {
        // Reads the array in readHrd's layout, so its length must be at least 3 + 3 * hrd[0] + 4,
        // and hrd[0] must be at least 1.
        int cpbCount = hrd[0];
        out.writeUnsignedLabeled(cpbCount - 1, "cpb_cnt_minus1");
        out.writeBitsLabeled(hrd[1], 4, "bit_rate_scale");
        out.writeBitsLabeled(hrd[2], 4, "cpb_size_scale");
        for (int i = 0; i < cpbCount; i++) {
            out.writeUnsignedLabeled(hrd[3 + 3 * i], "bit_rate_value_minus1");
            out.writeUnsignedLabeled(hrd[4 + 3 * i], "cpb_size_value_minus1");
            out.writeFlagLabeled(hrd[5 + 3 * i] != 0, "cbr_flag");
        }
        for (int i = 0; i < 4; i++)
            out.writeBitsLabeled(hrd[3 + 3 * cpbCount + i], 5, "hrd_length");
    }
}
