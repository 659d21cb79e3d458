/*
 * Largest picture width and height, both 0 until set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;

	public HTTPStreamerSanJoseTranscoderVODIndex()
	{
	}
}
