/*
 * Tests a round trip through the SPS parser and writer on one fixed hex header, and the value
 * BitReader gives past the end of its stream. The first test loads the header and expects write to
 * give back the same bytes. The second edits VUI flags and a width field, writes, reloads the
 * result into a fresh SPS and compares the fields.
 */
package com.cytavex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import unnamed.BitReader;

public class SPSTest {

    /** The SPS of an x264 High profile stream with VUI colour and chroma location information. */
    private static final String X264_SPS = "6764000aacd9447a6a0202034a000003000200000300651e244b2c";

    /**
     * Turns a hex string into bytes, two characters per byte. Halving the length by integer
     * division drops the last character of an odd-length string. The cast keeps the low 8 bits, so
     * "ff" gives -1.
     */
    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    @Test
    public void readsAHeaderAndWritesItBackUnchanged() throws Exception {
        byte[] data = bytes(X264_SPS);
        SPS sps = new SPS();
        sps.load(data, 0, data.length);
        assertEquals(100, sps.profile_idc);
        assertNotNull(sps.vuiParams);
        assertTrue(sps.vuiParams.colour_description_present_flag);
        assertTrue(sps.vuiParams.chroma_loc_info_present_flag);
        assertNotNull(sps.vuiParams.bitstreamRestriction);
        // The output must match the input byte for byte, so every field the parser keeps has to be
        // written back in the same order and with the same width.
        assertArrayEquals(data, sps.write());
    }

    @Test
    public void aRewrittenHeaderReadsBackAsChanged() throws Exception {
        byte[] data = bytes(X264_SPS);
        SPS sps = new SPS();
        sps.load(data, 0, data.length);
        sps.vuiParams.video_signal_type_present_flag = false;
        sps.vuiParams.chroma_loc_info_present_flag = false;
        sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = 1;
        sps.pic_width_in_mbs_minus1 = 40000; // a code of more than 15 leading zeros
        byte[] rewritten = sps.write();

        SPS again = new SPS();
        again.load(rewritten, 0, rewritten.length);
        // The reloaded header is compared with the edited object, not with constants, so fields
        // that were not edited, such as num_ref_frames and time_scale, must also survive the
        // rewrite.
        assertEquals(sps.num_ref_frames, again.num_ref_frames);
        assertEquals(sps.pic_width_in_mbs_minus1, again.pic_width_in_mbs_minus1);
        assertFalse(again.vuiParams.video_signal_type_present_flag);
        assertFalse(again.vuiParams.chroma_loc_info_present_flag);
        assertEquals(1, again.vuiParams.bitstreamRestriction.max_dec_frame_buffering);
        assertEquals(sps.vuiParams.time_scale, again.vuiParams.time_scale);
    }

    @Test
    public void bitsPastTheEndOfTheStreamReadAsMinusOne() throws Exception {
        BitReader reader = new BitReader(new ByteArrayInputStream(new byte[] { (byte) 0x80 }));
        assertEquals(0x80, reader.readBits(8));
        // Once readBits(8) has used up the single byte 0x80, every further readBit gives -1
        // instead of throwing, including repeated calls.
        assertEquals(-1, reader.readBit());
        assertEquals(-1, reader.readBit());
    }
}
