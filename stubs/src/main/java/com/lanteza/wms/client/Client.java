// Stand-in for the host's class Client: an RTMP connection, here only its send chunk size.
package com.lanteza.wms.client;

public class Client
{
	private int sendChunkSize;

	public Client(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}
}
