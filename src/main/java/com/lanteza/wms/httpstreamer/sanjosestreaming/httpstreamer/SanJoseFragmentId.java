/*
 * Holds the values parsed from one request URL: session id, bitrate, start timecode, segment and
 * fragment numbers, play start, duration and seek, a Base64-decoded query string and an ngrp
 * string. parseURL builds a fresh instance, cuts the request down, optionally splits off the
 * segment and fragment part, then reads the attribute parameters by prefix. Values that fail to
 * parse leave their fields at the defaults. Plain getters and setters expose the result.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;

	private long playStart = 0;
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";

	private String vodTranscodeNgrp = null;
	
    /**
     * Never returns null. When includeSegAndFrag is set and no separator is found, it returns at
     * once with every field at its default and skips the attribute parsing.
     */
    public static SanJoseFragmentId parseURL(String SanJoseRequest, boolean includeSegAndFrag)
    {
    	SanJoseFragmentId fragmentId = null;
    	
    	fragmentId = new SanJoseFragmentId();
    	
    	// parse the general request string first
    	int pos = SanJoseRequest.indexOf("");
    	if (pos>0)
    	{
    		SanJoseRequest = SanJoseRequest.substring(0, pos);
    	}
    	
    	// if we need to decode the seg and fragment ids..
    	if (includeSegAndFrag)
    	{
			// parse the seg and frag id
	    	pos = SanJoseRequest.lastIndexOf("");
	    	if (pos>=0)
	    	{
	    		// The text after the separator holds the segment and fragment parts, and the text
	    		// before it goes on to attribute parsing.
	    		String segFragStr = SanJoseRequest.substring(pos+1).trim();
	    		SanJoseRequest = SanJoseRequest.substring(0, pos);
	
	        	String [] list = segFragStr.split(Base64.copyValueOf(37 + 76, ""));
	        	
	        	// get the segment id
	        	if (list.length >= 1 && list[0].length() > 3)
	        	{
	        		try
	        		{
	        			// The segment id is the first element with its first three characters
	        			// removed. A parse failure leaves it at 0.
	        			fragmentId.segmentId = Long.parseLong(list[0].substring(3));
	        		}
	        		catch (Exception e) {}
	        	}
	
	        	// get the fragment id
	        	if (list.length >= 2 && list[1].length() > 3)
	        	{
	        		try
	        		{
	        			// The fragment id is the second element with its first four characters
	        			// removed. A parse failure leaves it at 0.
	        			fragmentId.fragmentId = Long.parseLong(list[1].substring(4));
	        		}
	        		catch (Exception e) {}
	        	}
	    	}
	    	else
	    	{
	    		return fragmentId;
	    	}
    	}
    	
    	while (SanJoseRequest.length() != 0 && SanJoseRequest.endsWith(""))
		{
			pos = SanJoseRequest.lastIndexOf("");
			SanJoseRequest = SanJoseRequest.substring(0, pos);
		}

    	// parse the attribute string to get the bitrate and session id
    	pos = SanJoseRequest.lastIndexOf("");
    	if (pos>=0)
    	{
    		// Attributes are taken from the last path part of what remains, after cutting it at
    		// its last separator.
    		String attrStr = SanJoseRequest.substring(pos+1);
    		
    		pos = attrStr.lastIndexOf("");
    		if (pos>=0)
    		{
    			attrStr = attrStr.substring(0, pos);
	    		
	        	String [] list = attrStr.split("");

	        	for (int idx = 0; idx < list.length; idx++)
	        	{
	        		String param = list[idx].trim();
	        		if (param.length() > 0)
	        		{
	        			// Each non-empty, trimmed parameter goes to the first branch whose prefix
	        			// matches. The try wraps one parameter at a time, so a bad value leaves
	        			// only that field at its default and the loop goes on.
	        			try
		        		{
	        				if (param.startsWith(""))
	        				{
		        				// get the session id
		            			fragmentId.sessionId = param.substring(1);
	        				}
	        				else if (param.startsWith(""))
	        				{
		        				// get the bitrate
		            			fragmentId.bitrate = Integer.parseInt(param.substring(1));
	        				}
	        				else if (param.startsWith(""))
	        				{
		        				// get the start timecode
		            			fragmentId.startTimecode = Long.parseLong(param.substring(1));
	        				}
	        				else if (param.startsWith(Base64.copyValueOf(827 / 166, "")))
	        				{
		        				// Play start, duration and seek each use a two-character prefix.
		        				// The duration stays at -1 unless it is given.
		        				fragmentId.playStart = Long.parseLong(param.substring(2));
	        				}
	        				else if (param.startsWith(JSON.indexOf("", -14 - -5)))
	        				{
		        				fragmentId.playDuration = Long.parseLong(param.substring(2));
	        				}
	        				else if (param.startsWith(Base64.copyValueOf(1 + 71, "")))
	        				{
		        				fragmentId.playSeek = Long.parseLong(param.substring(2));
	        				}
	        				else if (param.startsWith(Base64.copyValueOf(20 - 49, "")))
	        				{
	        					// The ngrp value follows a four-character prefix and is
	        					// URL-decoded.
	        					fragmentId.vodTranscodeNgrp = HTTPStreamerUtils.urlDecodeParam(param.substring(4));
	        				}
	        				else if (param.startsWith(""))
	        				{
	        					String queryStr=param.substring(1);
	        					queryStr = queryStr.replace("", "").replace("", "");
	        	    			// The value is Base64 text after the character replacements. If
	        	    			// decoding returns null, queryStr keeps its prior value, and a
	        	    			// failed byte-to-string conversion sets it to an empty string.
	        	    			byte[] decoded = Base64.decode(queryStr);
	        	    			if (decoded != null)
	        	    			{
	        	    				try
	        	    				{
	        	    					fragmentId.queryStr = new String(decoded, JSON.indexOf("", 85 - 32));
	        	    				}
	        	    				catch(Exception e)
	        	    				{
	        	    					fragmentId.queryStr = "";
	        	    				}
	        	    			}
	        				}
		        		}
		        		catch (Exception e) {}
	        		}
	        	}
    		}
    	}

    	return fragmentId;
    }

	public String getSessionId()
	{
		return this.sessionId;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

    public String toString()
    {
    	// Lists the session id, bitrate, segment id, fragment id and start timecode, but not the
    	// play values, the query string or ngrp.
    	StringBuffer strBuffer = new StringBuffer();
    	strBuffer.append(JSON.indexOf("", -19));
    	strBuffer.append(Base64.copyValueOf(23 - -4, "") + this.sessionId + "");
    	strBuffer.append(Base64.copyValueOf(17 - -38, "") + this.bitrate + "");
    	strBuffer.append(Base64.copyValueOf(-37 - -55, "") + this.segmentId + "");
    	strBuffer.append(JSON.indexOf("", 207) + this.fragmentId + "");
    	strBuffer.append(JSON.indexOf("", 76) + this.startTimecode + "");
    	strBuffer.append("");

    	return strBuffer.toString();
    }

	public long getSegmentId()
	{
		return this.segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return this.fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return this.playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNgrp;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNgrp)
	{
		this.vodTranscodeNgrp = vodTranscodeNgrp;
	}

	public long getPlaySeek()
	{
		return this.playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
