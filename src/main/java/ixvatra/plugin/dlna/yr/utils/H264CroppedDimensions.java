/*
 * Reads the picture size from an H.264 sequence parameter set (SPS) found in an Annex B byte
 * stream. extractSpsFromNalUnits finds the first start code whose NAL header has type 7. It
 * returns the bytes from that header up to the next start code. parseSPS takes that slice and
 * strips emulation-prevention bytes. It then walks the SPS fields in order with the private bit
 * reader and keeps only the profile, chroma format, macroblock counts, field flag and crop
 * offsets. The result is a VideoSize with the cropped width and height, or null when the bits run
 * out before the crop fields.
 */
package ixvatra.plugin.dlna.yr.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * H264 SPS 参数解析工具类
 * 功能：从 H264 流的 SPS 中解析视频尺寸
 */
public class H264CroppedDimensions {

    // H264 NAL 单元类型：SPS 标识为 0x07
    private static final int NAL_UNIT_TYPE_SPS = 7;

    /**
     * 移除 H264 码流中的防竞争字节（EP 字节）
     * 规则：00 00 03 → 00 00
     * @param src 原始 SPS 字节数组
     * @return 移除 EP 字节后的数组
     */
    private static byte[] removeEmulationPreventionBytes(byte[] src) {
        // Inputs shorter than three bytes cannot hold the 00 00 03 pattern, so the same array is
        // returned rather than a copy.
        if (src == null || src.length < 3) return src;
        // The output can only shrink, so a buffer of the input length is enough; j counts the
        // bytes written and becomes the final length.
        byte[] dest = new byte[src.length];
        int j = 0;

        for (int i = 0; i < src.length; i++) {
            // 检测 00 00 03 模式并跳过 03 字节
            if (i + 2 < src.length &&
                    (src[i] & 0xFF) == 0x00 &&
                    (src[i+1] & 0xFF) == 0x00 &&
                    (src[i+2] & 0xFF) == 0x03) {
                // Both zero bytes are kept and the index lands on the 03, so the loop increment
                // moves to the byte after it; for example 00 00 03 01 becomes 00 00 01.
                dest[j++] = src[i];
                dest[j++] = src[i+1];
                i += 2; // 跳过 0x03
            } else {
                dest[j++] = src[i];
            }
        }
        // 返回有效长度的数组
        return Arrays.copyOf(dest, j);
    }

    /**
     * 比特流读取器
     * 功能：按比特读取二进制数据
     */
    private static class BitInputStream {
        private ByteArrayInputStream input;
        private int currentByte;
        /**
         * Bits of currentByte not yet returned, from 8 down to 0; at 0 the next readBit fetches a
         * new byte.
         */
        private int bitCount;

        public BitInputStream(byte[] data) {
            this.input = new ByteArrayInputStream(data);
            this.bitCount = 0;
        }

        /**
         * 读取 1 个比特
         */
        public int readBit() throws IOException {
            if (bitCount == 0) {
                currentByte = input.read();
                // Turning the -1 end marker into an IOException is what makes parseSPS return null
                // on truncated data.
                if (currentByte == -1) {
                    throw new IOException("Unexpected end of stream");
                }
                bitCount = 8;
            }
            // 从高位到低位读取
            int bit = (currentByte >> (bitCount - 1)) & 0x1;
            bitCount--;
            return bit;
        }

        /**
         * 读取 N 个比特（最多 32 位）
         */
        public int readBits(int numBits) throws IOException {
            int value = 0;
            for (int i = 0; i < numBits; i++) {
                // Bits are shifted in most significant first, so 1, 0, 1 gives 5; a count of 0
                // returns 0 without reading.
                value = (value << 1) | readBit();
            }
            return value;
        }

        /**
         * 读取无符号指数哥伦布编码（Ue(v)）
         */
        public int readUnsignedExpGolomb() throws IOException {
            // Counts zeros up to the first 1 bit, which the loop consumes as the value's implicit
            // top bit; if the data ends first, readBit throws instead of looping forever.
            int leadingZeroBits = 0;
            // 统计前导零比特数量
            while (readBit() == 0) {
                leadingZeroBits++;
            }
            if (leadingZeroBits == 0) return 0;

            // As many info bits follow the 1 as there were zeros: 00111 has two zeros and info
            // bits 11, giving (1 << 2) - 1 + 3 = 6.
            int infoBits = readBits(leadingZeroBits);
            // 按照哥伦布编码规则计算值
            return (1 << leadingZeroBits) - 1 + infoBits;
        }

        /**
         * 读取有符号指数哥伦布编码（Se(v)）
         */
        public int readSignedExpGolomb() throws IOException {
            int ue = readUnsignedExpGolomb();
            // Code numbers 1, 2, 3, 4 map to 1, -1, 2, -2.
            if (ue == 0) return 0;
            // 奇数为正，偶数为负
            return (ue & 0x01) == 1 ? (ue + 1) >> 1 : -(ue >> 1);
        }

        /**
         * 检查是否还有剩余 RBSP 数据
         */
        public boolean moreRBSPData() {
            return input.available() > 0 || bitCount > 0;
        }

        /**
         * 关闭流资源
         */
        public void close() throws IOException {
            input.close();
        }
    }

    /**
     * 解析 SPS，返回裁剪后的视频尺寸
     * @param spsWithEp 包含 EP 字节的原始 SPS 数据
     * @return 包含宽高的 VideoSize，解析失败则返回 null
     */
    public static VideoSize parseSPS(byte[] spsWithEp) throws IOException {

        // The 03 bytes must be gone before bit reading, since each one would shift every field
        // after it by eight bits.
        byte[] rbsp = removeEmulationPreventionBytes(spsWithEp);

        BitInputStream bs = null;
        try {
            bs = new BitInputStream(rbsp);

            // This is the header byte that extractSpsFromNalUnits keeps at the start of its
            // result, so that output can be passed straight in.
            bs.readBits(8);                // NAL 头（forbidden_zero_bit、nal_ref_idc、nal_unit_type）
            int profile_idc = bs.readBits(8);

            bs.readBits(1);                // constraint_set0_flag
            bs.readBits(1);                // constraint_set1_flag
            bs.readBits(1);                // constraint_set2_flag
            bs.readBits(1);                // constraint_set3_flag
            bs.readBits(1);                // constraint_set4_flag
            bs.readBits(1);                // constraint_set5_flag
            bs.readBits(2);                // reserved

            bs.readBits(8);                // level_idc
            bs.readUnsignedExpGolomb();    // seq_parameter_set_id
            int chroma_format_idc = 1;     // 4:2:0 when the SPS does not carry it

            // Only these profiles carry chroma format, bit depths and scaling matrices; otherwise
            // chroma_format_idc stays 1, which later makes the crop unit 2 by 2.
            if (profile_idc == 100 || profile_idc == 110 ||
                    profile_idc == 122 || profile_idc == 244 ||
                    profile_idc == 44  || profile_idc == 83  ||
                    profile_idc == 86  || profile_idc == 118 ||
                    profile_idc == 128) {

                chroma_format_idc = bs.readUnsignedExpGolomb();

                if (chroma_format_idc == 3) {
                    bs.readBits(1); // separate_colour_plane_flag
                }

                bs.readUnsignedExpGolomb(); // bit_depth_luma_minus8
                bs.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
                bs.readBits(1);             // qpprime_y_zero_transform_bypass_flag

                boolean seqScalingMatrixPresentFlag = bs.readBits(1) == 1;

                if (seqScalingMatrixPresentFlag) {
                    // The first six lists are 4x4 with 16 entries and the rest 8x8 with 64.
                    int count = (chroma_format_idc != 3) ? 8 : 12;
                    for (int i = 0; i < count; i++) {
                        boolean scalingListPresentFlag = bs.readBits(1) == 1;
                        if (scalingListPresentFlag) {
                            int sizeOfScalingList = (i < 6) ? 16 : 64;
                            int lastScale = 8;
                            int nextScale = 8;
                            for (int j = 0; j < sizeOfScalingList; j++) {
                                // Deltas are read only while nextScale is non-zero; once a delta
                                // brings it to 0 (lastScale 8, delta -8), the remaining entries
                                // repeat lastScale and consume no bits.
                                if (nextScale != 0) {
                                    int deltaScale = bs.readSignedExpGolomb();
                                    // Adding 256 before the modulo keeps a negative sum from
                                    // giving a negative remainder: 8 + (-10) + 256 = 254.
                                    nextScale = (lastScale + deltaScale + 256) % 256;
                                }
                                lastScale = (nextScale == 0) ? lastScale : nextScale;
                            }
                        }
                    }
                }
            }

            bs.readUnsignedExpGolomb(); // log2_max_frame_num_minus4

            int pic_order_cnt_type = bs.readUnsignedExpGolomb();
            // Type 0 carries one more ue field, type 1 a flag, two se offsets and a counted list
            // of se values, and type 2 nothing.
            if (pic_order_cnt_type == 0) {
                bs.readUnsignedExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
            } else if (pic_order_cnt_type == 1) {
                bs.readBits(1);             // delta_pic_order_always_zero_flag
                bs.readSignedExpGolomb();   // offset_for_non_ref_pic
                bs.readSignedExpGolomb();   // offset_for_top_to_bottom_field
                int n = bs.readUnsignedExpGolomb();
                for (int i = 0; i < n; i++) {
                    bs.readSignedExpGolomb();
                }
            }

            bs.readUnsignedExpGolomb();     // num_ref_frames
            bs.readBits(1);                 // gaps_in_frame_num_value_allowed_flag

            // 119 gives 120 * 16 = 1920 luma samples before cropping.
            int pic_width_in_mbs_minus1 = bs.readUnsignedExpGolomb();
            // Counted in map units: 67 gives 1088 for a frame-only stream, and 33 with field
            // coding gives 34 * 16 * 2 = 1088.
            int pic_height_in_map_units_minus1 = bs.readUnsignedExpGolomb();

            boolean frame_mbs_only_flag = bs.readBits(1) == 1;
            if (!frame_mbs_only_flag) {
                bs.readBits(1);             // mb_adaptive_frame_field_flag
            }

            bs.readBits(1);                 // direct_8x8_inference_flag

            boolean frame_cropping_flag = bs.readBits(1) == 1;
            int crop_left = 0, crop_right = 0, crop_top = 0, crop_bottom = 0;

            // Without the flag the offsets stay 0 and the macroblock-aligned size is returned
            // unchanged.
            if (frame_cropping_flag) {
                crop_left   = bs.readUnsignedExpGolomb();
                crop_right  = bs.readUnsignedExpGolomb();
                crop_top    = bs.readUnsignedExpGolomb();
                crop_bottom = bs.readUnsignedExpGolomb();
            }

            // 宽高计算：宏块数 × 16，场编码时高度翻倍
            int width  = (pic_width_in_mbs_minus1 + 1) * 16;
            int height = (pic_height_in_map_units_minus1 + 1) * 16 * (frame_mbs_only_flag ? 1 : 2);

            // Crop offsets count in chroma samples: 4:2:0 crops 2 across and 2 down per unit,
            // 4:2:2 2 and 1, 4:4:4 and monochrome 1 and 1; field coding doubles the unit down.
            // For example, crop_bottom 4 in 4:2:0 with frame_mbs_only set turns 1088 into 1080.
            if (frame_cropping_flag) {
                int cropUnitX = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
                int cropUnitY = (chroma_format_idc == 1 ? 2 : 1) * (frame_mbs_only_flag ? 1 : 2);
                width  -= (crop_left + crop_right) * cropUnitX;
                height -= (crop_top + crop_bottom) * cropUnitY;
            }

            return new VideoSize(width, height);

        } catch (IOException e) {
            // A truncated stream ends here; every IOException in this method is caught, so callers
            // see null rather than the declared exception.
            e.printStackTrace();
            return null;
        } finally {
            if (bs != null) {
                try { bs.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * 从完整 NAL 单元数据中提取 SPS 数据
     * SPS 标识：AVC 起始码(00 00 00 01 或 00 00 01) + NAL 类型 7
     * @param data 包含 NAL 单元的完整数据
     * @return 提取后的 SPS（不含起始码），未找到则返回 null
     */
    public static byte[] extractSpsFromNalUnits(byte[] data) {
        // Stays -1 until a match; then it is the index of the SPS header byte.
        int offset = -1;

        // 搜索 SPS 起始码和 NAL 类型
        for (int i = 0; i < data.length - 4; i++) {
            // The loop stops four bytes before the end so data[i+4] stays in range for the 4-byte
            // start code.
            if (data[i] == 0 && data[i+1] == 0) {
                if (data[i+2] == 1) { // 00 00 01 起始码（3字节）
                    // The low five bits of the header byte are the NAL type, so a header of 0x67
                    // gives 7.
                    int nalUnitType = data[i+3] & 0x1F;
                    if (nalUnitType == NAL_UNIT_TYPE_SPS) {
                        // The offset points at the header byte, not past it, so the slice starts
                        // with the byte parseSPS skips first.
                        offset = i + 3; // SPS 起始位置
                        break;
                    }
                } else if (data[i+2] == 0 && data[i+3] == 1) { // 00 00 00 01 起始码（4字节）
                    int nalUnitType = data[i+4] & 0x1F;
                    if (nalUnitType == NAL_UNIT_TYPE_SPS) {
                        offset = i + 4; // SPS 起始位置
                        break;
                    }
                }
            }
        }

        // Input with no SPS, including an empty array for which the loop never runs, gives null.
        if (offset == -1) return null; // 未找到 SPS

        int end = data.length;

        // 搜索 SPS 结束位置（下一个起始码）
        for (int i = offset + 1; i < data.length - 4; i++) {
            if (data[i] == 0 && data[i+1] == 0) {
                // For a 4-byte code, end is its first zero, so that zero is not counted as SPS
                // data.
                if (data[i+2] == 1 || (i+3 < data.length && data[i+2] == 0 && data[i+3] == 1)) {
                    end = i;
                    break;
                }
            }
        }

        // The copy still holds any emulation-prevention bytes; parseSPS removes them.
        return Arrays.copyOfRange(data, offset, end);
    }

    /**
     * 视频尺寸信息封装类
     */
    public static class VideoSize {
        /**
         * Set only in the constructor; toString gives, for example, 1920x1080.
         */
        private int width;
        private int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
