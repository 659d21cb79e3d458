// Stand-in for the host's class TranscoderStreamUtils: H.264 profile names to ids and to profile_idc numbers.
package com.lanteza.wms.transcoder.util;

public class TranscoderStreamUtils
{
	// 1: baseline, 2: main, 3: high; 0 for anything else
	public static int videoProfileToId(String profile)
	{
		if (profile == null)
			return 0;
		switch (profile.trim().toLowerCase())
		{
			case "baseline":
				return 1;
			case "main":
				return 2;
			case "high":
				return 3;
		}
		return 0;
	}

	// the profile_idc of a profile id; 0 for an unknown id
	public static int videoProfileIdToNumber(int profileId)
	{
		switch (profileId)
		{
			case 1:
				return 66;
			case 2:
				return 77;
			case 3:
				return 100;
		}
		return 0;
	}
}
