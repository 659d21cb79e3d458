// Stand-in for the host's class RTMPRequestAdapter: the licence look-up, which in the stand-in host finds no licence.
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	// no licence is installed: the decoded licence text is empty, so no licence token is ever found in it
	public static String fS(byte[] key, String licence)
	{
		return "";
	}

	public static String fN(int n)
	{
		return "no licence for feature " + n;
	}
}
