/*
 * Checks that H264CroppedDimensions.parseSPS reports an SPS's cropped picture size as "WxH", and
 * that extractSpsFromNalUnits finds that SPS in a start-code stream. The sps helper writes the
 * H.264 SPS syntax elements in order through Bits. Bits writes fixed-width fields most significant
 * bit first, writes Exp-Golomb ue(v) codes, and pads the last byte with zeros.
 */
package ixvatra.plugin.dlna.yr.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class H264CroppedDimensionsTest {

    @Test
    public void a1080pSpsWithCropBottom4ReadsAs1920x1080() throws Exception {
        // Uncropped size is 120×16 = 1920 by 68×16 = 1088, and 4:2:0 frame coding crops 2 rows per
        // unit, so 1088 − 4×2 = 1080; the trailing NAL unit puts a start code after the SPS.
        byte[] stream = concat(new byte[]{0, 0, 0, 1}, sps(100, 1, true, 120, 68, 0, 4), new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE});

        assertEquals("1920x1080", H264CroppedDimensions.parseSPS(H264CroppedDimensions.extractSpsFromNalUnits(stream)).toString());
    }

    @Test
    public void cropUnitsFollowChromaFormatAndFieldCoding() throws Exception {
        // 4:2:0 field coded: 2 across, 4 down; 4:2:2: 2 and 1; 4:4:4: 1 and 1; 4:0:0 field coded: 1
        // and 2; no chroma fields (baseline): 4:2:0.
        assertEquals("1916x1080", H264CroppedDimensions.parseSPS(sps(100, 1, false, 120, 34, 2, 2)).toString());
        // 1920 − 2×2 = 1916 and 1088 − 8×1 = 1080.
        assertEquals("1916x1080", H264CroppedDimensions.parseSPS(sps(122, 2, true, 120, 68, 2, 8)).toString());
        // 1920 − 2×1 = 1918 and 1088 − 8×1 = 1080.
        assertEquals("1918x1080", H264CroppedDimensions.parseSPS(sps(244, 3, true, 120, 68, 2, 8)).toString());
        // 1920 − 1×1 = 1919 and 34×2×16 = 1088 − 4×2 = 1080.
        assertEquals("1919x1080", H264CroppedDimensions.parseSPS(sps(100, 0, false, 120, 34, 1, 4)).toString());
        // Height is 120×16 = 1920 and width is 68×16 = 1088 − 4×2 = 1080.
        assertEquals("1080x1920", H264CroppedDimensions.parseSPS(sps(66, -1, true, 68, 120, 4, 0)).toString());
    }

    /**
     * An SPS NAL unit (header byte first) of widthMbs x heightMapUnits macroblocks (map units are
     * field pairs when not frameMbsOnly), cropped at the right and bottom by the given offsets.
     * chromaFormat -1 leaves the chroma fields out, as profiles below High do.
     */
    public static byte[] sps(int profile, int chromaFormat, boolean frameMbsOnly, int widthMbs, int heightMapUnits, int cropRight, int cropBottom) {
        Bits b = new Bits();
        // Writes the NAL header (type 7, SPS), profile_idc, zero constraint flags, level_idc and
        // seq_parameter_set_id 0.
        b.u(8, 0x67).u(8, profile).u(8, 0).u(8, 40).ue(0);
        if (chromaFormat >= 0) {
            b.ue(chromaFormat);
            // Only chroma_format_idc 3 carries separate_colour_plane_flag.
            if (chromaFormat == 3) {
                b.u(1, 0);
            }
            b.ue(0).ue(0).u(1, 0).u(1, 0);
        }
        // pic_order_cnt_type 2 has no further fields, so the picture size follows directly, each
        // dimension written minus one.
        b.ue(0).ue(2).ue(1).u(1, 0).ue(widthMbs - 1).ue(heightMapUnits - 1).u(1, frameMbsOnly ? 1 : 0);
        if (!frameMbsOnly) {
            // mb_adaptive_frame_field_flag exists only when frame_mbs_only_flag is 0.
            b.u(1, 0);
        }
        // Writes frame_cropping_flag set, then the left, right, top and bottom offsets, no VUI,
        // and the RBSP stop bit.
        b.u(1, 1).u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom).u(1, 0).u(1, 1);
        return b.bytes();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            // n is the bit length of value+1; for example, value 3 gives 4 = 100b, n = 3, written
            // as 00100.
            int n = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(n - 1, 0).u(n, value + 1);
        }

        byte[] bytes() {
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }
}
