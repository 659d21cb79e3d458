// Stand-in for the host's class IHTTPStreamerBlock: a slice of a buffer that the adapter writes into a response body.
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerBlock
{
	public byte[] getBuffer();

	public int getOffset();

	public int getLen();
}
