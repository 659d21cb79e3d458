// Stand-in for the host's class DvrChunk: the packets recorded for one DVR entry.
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class DvrChunk
{
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();

	public void addPacket(AMFPacket packet)
	{
		packets.add(packet);
	}

	public List<AMFPacket> getPackets()
	{
		return packets;
	}
}
