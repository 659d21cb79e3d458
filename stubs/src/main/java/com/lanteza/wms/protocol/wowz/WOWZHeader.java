// Stand-in for the host's class WOWZHeader: the header fields of one message in the host's server-to-server framing.
package com.lanteza.wms.protocol.wowz;

public class WOWZHeader
{
	public static final int FLAG_TIMECODEABS = 0x01;

	public int cid = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public int size = 0;
	public int type = 0;
	public int src = 0;
	public int flags = 0;

	public void updateFlags()
	{
		flags = isTimecodeAbs ? FLAG_TIMECODEABS : 0;
	}
}
