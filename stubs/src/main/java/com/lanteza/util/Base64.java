// Stand-in for the host's class Base64: Base64 of data, and the string helper that hands its string back.
package com.lanteza.util;

public class Base64
{
	public static String copyValueOf(int n, String s)
	{
		return s;
	}

	public static String encodeBytes(byte[] data, int options)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		if (s == null)
			return null;
		try
		{
			return java.util.Base64.getDecoder().decode(s.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
