/*
 * Keeps one key as a string, as bytes and with an ID, but exposes only the byte array, returned as
 * the same array the constructor received.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

public class SanJoseEncInfo
{
	private String encKeyStr = null;
	private byte[] encKeyBytes = null;
	private String encKeyID = null;

	public SanJoseEncInfo(String encKeyStr, byte[] encKeyBytes, String encKeyID)
	{
		this.encKeyStr = encKeyStr;
		this.encKeyBytes = encKeyBytes;
		this.encKeyID = encKeyID;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
}
