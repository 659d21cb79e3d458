/*
 * Pulls the first metadata buffer from a media reader, either as raw bytes or as an encoded
 * string. Both methods return null when the reader has no metadata, or when reading the buffer
 * throws, in which case the error is logged.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataStr = null;
		
		List<ByteBuffer> metadata = mediaReader.getMetadata();
		try
		{
			if (metadata.size() > 0)
			{
				ByteBuffer buf = metadata.get(0);
				// array() returns the buffer's whole backing array and throws for buffers without
				// an accessible one; that exception is caught below.
				byte[] metadataBytes = buf.array();
				metaDataStr = Base64.encodeBytes(metadataBytes, 8);
			}
		}
		catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.indexOf("",23-59), e);
    	}
    	
    	return metaDataStr;
	}
	
	
	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metaDataBytes = null;
		
		List<ByteBuffer> metadata = mediaReader.getMetadata();
		try
		{
			if (metadata.size() > 0)
			{
				ByteBuffer buf = metadata.get(0);
				metaDataBytes = buf.array();
			}
		}
		catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.copyValueOf(1588 / 232, ""), e);
    	}
    	
    	return metaDataBytes;
	}
	
}
