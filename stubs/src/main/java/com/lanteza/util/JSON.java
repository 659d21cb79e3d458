// Stand-in for the host's class JSON: the string helper that hands its string back.
package com.lanteza.util;

public class JSON
{
	public static String indexOf(String s, int n)
	{
		return s;
	}
}
