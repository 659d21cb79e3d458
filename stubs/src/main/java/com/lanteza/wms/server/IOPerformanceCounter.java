// Stand-in for the host's class IOPerformanceCounter: counts bytes and messages sent.
package com.lanteza.wms.server;

public class IOPerformanceCounter
{
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;

	public synchronized void incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}
}
