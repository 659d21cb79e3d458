// Stand-in for the host's class H264Utils: reads AVC decoder configuration records and estimates H.264 levels.
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;

public class H264Utils
{
	// H.264 table A-1: level, max macroblocks/s, max frame size in macroblocks, max bitrate in kbit/s
	private static final int[][] LEVELS = {
		{10, 1485, 99, 64},
		{11, 3000, 396, 192},
		{12, 6000, 396, 384},
		{13, 11880, 396, 768},
		{20, 11880, 396, 2000},
		{21, 19800, 792, 4000},
		{22, 20250, 1620, 4000},
		{30, 40500, 1620, 10000},
		{31, 108000, 3600, 14000},
		{32, 216000, 5120, 20000},
		{40, 245760, 8192, 20000},
		{41, 245760, 8192, 50000},
		{42, 522240, 8704, 50000},
		{50, 589824, 22080, 135000},
		{51, 983040, 36864, 240000},
		{52, 2073600, 36864, 240000},
	};

	// sample aspect ratios by aspect_ratio_idc 1-16
	private static final int[][] SAR = {
		{1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1},
	};

	// the lowest level whose limits hold the frame size, frame rate and bitrate (bit/s)
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		int mbWidth = (width + 15) / 16;
		int mbHeight = (height + 15) / 16;
		int frameSize = mbWidth * mbHeight;
		double mbPerSec = frameSize * frameRate;
		for (int[] level : LEVELS)
		{
			double maxDim = Math.sqrt(level[2] * 8.0);
			if (frameSize <= level[2] && mbWidth <= maxDim && mbHeight <= maxDim && mbPerSec <= level[1] && bitrate <= level[3] * 1000L)
				return level[0];
		}
		return LEVELS[LEVELS.length - 1][0];
	}

	// the record at data[offset..]: profile and level, size and frame rate from its first SPS; null if it is not one
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || offset < 0 || data.length - offset < 7 || data[offset] != 1)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset + 1] & 0xFF;
		info.levelIDC = data[offset + 3] & 0xFF;

		int spsCount = data[offset + 5] & 0x1F;
		int pos = offset + 6;
		if (spsCount > 0 && pos + 2 <= data.length)
		{
			int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			if (pos + 2 + len <= data.length)
			{
				try
				{
					decodeSPS(data, pos + 2, len, info);
				}
				catch (IndexOutOfBoundsException e)
				{
					// a short SPS: profile and level stand
				}
			}
		}
		return info;
	}

	private static void decodeSPS(byte[] data, int offset, int len, H264CodecConfigInfo info)
	{
		// drop the emulation prevention bytes (00 00 03)
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset + 1; i < offset + len; i++)
		{
			int b = data[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			rbsp.write(b);
		}
		BitReader r = new BitReader(rbsp.toByteArray());

		int profile = r.u(8);
		r.u(8);		// constraint flags
		r.u(8);		// level
		r.ue();		// seq_parameter_set_id
		int chromaFormat = 1;
		boolean separateColourPlanes = false;
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
		{
			chromaFormat = r.ue();
			if (chromaFormat == 3)
				separateColourPlanes = r.u(1) == 1;
			r.ue();		// bit_depth_luma_minus8
			r.ue();		// bit_depth_chroma_minus8
			r.u(1);		// qpprime_y_zero_transform_bypass_flag
			if (r.u(1) == 1)
			{
				int lists = chromaFormat != 3 ? 8 : 12;
				for (int i = 0; i < lists; i++)
				{
					if (r.u(1) == 1)
						skipScalingList(r, i < 6 ? 16 : 64);
				}
			}
		}
		r.ue();		// log2_max_frame_num_minus4
		int pocType = r.ue();
		if (pocType == 0)
			r.ue();
		else if (pocType == 1)
		{
			r.u(1);
			r.se();
			r.se();
			int cycle = r.ue();
			for (int i = 0; i < cycle; i++)
				r.se();
		}
		r.ue();		// max_num_ref_frames
		r.u(1);		// gaps_in_frame_num_value_allowed_flag
		int widthMbs = r.ue() + 1;
		int heightMapUnits = r.ue() + 1;
		int frameMbsOnly = r.u(1);
		if (frameMbsOnly == 0)
			r.u(1);
		r.u(1);		// direct_8x8_inference_flag

		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (r.u(1) == 1)
		{
			cropLeft = r.ue();
			cropRight = r.ue();
			cropTop = r.ue();
			cropBottom = r.ue();
		}
		int chromaArrayType = separateColourPlanes ? 0 : chromaFormat;
		int cropUnitX = 1;
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaArrayType != 0)
		{
			cropUnitX = chromaArrayType == 3 ? 1 : 2;
			cropUnitY *= chromaArrayType == 1 ? 2 : 1;
		}
		info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
		info.displayWidth = info.width;
		info.displayHeight = info.height;

		if (r.u(1) == 1)
		{
			// VUI: sample aspect ratio and timing
			if (r.u(1) == 1)
			{
				int idc = r.u(8);
				int sarW = 0, sarH = 0;
				if (idc == 255)
				{
					sarW = r.u(16);
					sarH = r.u(16);
				}
				else if (idc >= 1 && idc <= SAR.length)
				{
					sarW = SAR[idc - 1][0];
					sarH = SAR[idc - 1][1];
				}
				if (sarW > 0 && sarH > 0)
					info.displayWidth = (int)Math.round((double)info.width * sarW / sarH);
			}
			if (r.u(1) == 1)
				r.u(1);		// overscan_appropriate_flag
			if (r.u(1) == 1)
			{
				r.u(4);		// video_format, video_full_range_flag
				if (r.u(1) == 1)
					r.u(24);	// colour primaries, transfer, matrix
			}
			if (r.u(1) == 1)
			{
				r.ue();
				r.ue();
			}
			if (r.u(1) == 1)
			{
				long unitsInTick = r.u32();
				long timeScale = r.u32();
				if (unitsInTick > 0)
					info.frameRate = timeScale / (2.0 * unitsInTick);
			}
		}
	}

	private static void skipScalingList(BitReader r, int size)
	{
		int last = 8;
		int next = 8;
		for (int j = 0; j < size; j++)
		{
			if (next != 0)
				next = (last + r.se() + 256) % 256;
			last = next == 0 ? last : next;
		}
	}

	private static class BitReader
	{
		private final byte[] data;
		private int pos = 0;

		BitReader(byte[] data)
		{
			this.data = data;
		}

		int u(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				if (pos >= data.length * 8)
					throw new IndexOutOfBoundsException();
				value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
				pos++;
			}
			return value;
		}

		long u32()
		{
			return ((long)u(16) << 16) | u(16);
		}

		int ue()
		{
			int zeros = 0;
			while (u(1) == 0)
			{
				if (++zeros > 31)
					throw new IndexOutOfBoundsException();
			}
			return zeros == 0 ? 0 : (1 << zeros) - 1 + u(zeros);
		}

		int se()
		{
			int k = ue();
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}
}
