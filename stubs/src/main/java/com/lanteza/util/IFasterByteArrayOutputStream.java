// Stand-in for the host's class IFasterByteArrayOutputStream: tells which framing an output stream carries.
package com.lanteza.util;

import java.io.OutputStream;

import com.lanteza.wms.protocol.wowz.WOWZSession;

public interface IFasterByteArrayOutputStream
{
	// the stand-in host's streams carry RTMP chunk framing (protocol 1); none carries the protocol-4 session framing
	public static int getProtocol(OutputStream out)
	{
		return 1;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return null;
	}
}
