// Stand-in for the host's class LiveReceiverPacketSorter: holds incoming packets for a while and hands them out in timecode order.
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private static class Pending
	{
		AMFPacket packet;
		long arrivalTime;

		Pending(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	// ordered by timecode; packets with the same timecode keep their arrival order
	private List<Pending> pending = new ArrayList<Pending>();

	public void addPacket(AMFPacket packet, long currentTime)
	{
		long timecode = packet.getAbsTimecode();
		int index = pending.size();
		while (index > 0 && pending.get(index - 1).packet.getAbsTimecode() > timecode)
		{
			index--;
		}
		pending.add(index, new Pending(packet, currentTime));
	}

	// the packets at the head of the order that have waited sortTime ms or more
	public List<AMFPacket> getPackets(long currentTime, int sortTime)
	{
		List<AMFPacket> ready = new ArrayList<AMFPacket>();
		while (!pending.isEmpty() && currentTime - pending.get(0).arrivalTime >= sortTime)
		{
			ready.add(pending.remove(0).packet);
		}
		return ready;
	}
}
