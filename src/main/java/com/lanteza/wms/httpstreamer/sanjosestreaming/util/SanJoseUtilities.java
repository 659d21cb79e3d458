package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

public class SanJoseUtilities
{
	// bytes a string takes in an ABST box: its bytes and the terminating zero
	public static int getABSTStringLength(String str)
	{
		int len = 1;
		if (str != null)
			len += str.getBytes().length;
		return len;
	}
}
