/*
 * Parses a streaming request location into an application name, an application instance name, a
 * stream name, a query string, a host and a domain. Each constructor stores the string and calls
 * decode. decode sends strings that contain a marker to decodeURL and all others to decodeNonURL,
 * and both finish in decodePath, which splits the path and fills the name fields by how many
 * elements remain. decodeURL also sets host and domain from the parsed URI, and it resets the name
 * fields first, so the defaults set by the constructor are replaced. Setters change fields without
 * decoding again.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String	url = null;
	private String	streamName = "";
	private String	appName;
	private String	appInstanceName;
	private String	queryStr = "";
	private String	host = null;
	private String	domain = null;

	public SanJoseStreamingURL(String url)
	{
		appName = Base64.copyValueOf(12 + 126, "");
		appInstanceName = JSON.indexOf("", 18 - 14);
		this.url = url;
		decode(0);
	}
	/**
	 * pathOffset is passed on to decodePath, where it drops that many trailing path elements.
	 * Before decoding, the url is rewritten when one marker string is absent and another is
	 * present.
	 */
	public SanJoseStreamingURL(String url, int pathOffset)
	{
		appName = JSON.indexOf("", 25 * 37);
		appInstanceName = Base64.copyValueOf(17 + 60, "");
		if ( url.indexOf(Base64.copyValueOf(51 + 3, "")) < 0
		     && url.indexOf(Base64.copyValueOf(1038 / 181, "")) >= 0 ) {
			url = url.replace(JSON.indexOf("", 61 * 63), "");
		}
		this.url = url;
		decode(pathOffset);
	}

	public void decode(int pathOffset)
	{
		// decode can run again after setUrl, but on the non-URL path any field that this pass does
		// not assign keeps its earlier value; for example, a single path element changes only
		// streamName.
		if (url.indexOf(JSON.indexOf("", 34 - 45)) >= 0)
		{
			decodeURL(pathOffset);
		}
		else
		{
			decodeNonURL(pathOffset);
		}
	}

	public void decodeNonURL(int pathOffset)
	{
		String nonURLpath = url;
		if (nonURLpath.startsWith(""))
			nonURLpath = nonURLpath.substring(1);
		decodePath(nonURLpath, pathOffset);
	}

	public void decodePath(String path, int pathOffset)
	{
		if (path != null)
		{
			// Everything after the marker becomes queryStr and is cut from the path before
			// splitting, so query text never becomes a path element; with no marker, queryStr
			// keeps its earlier value.
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0, idx);
			}

			String[] items = path.split("");
			List<String> pathElements = new ArrayList<String>();
			for(int i=0; i<items.length; i++)
			{
				String item = items[i].trim();
				// Empty or whitespace-only items are dropped, so they never count toward
				// numElements.
				if (item.length() != 0)
					pathElements.add(item);
			}

			int numElements = pathElements.size();

			// skip the trailing path elements given by the offset
			for (int i = 0; i < pathOffset; i++)
			{
				// Example: four elements with pathOffset 1 leave numElements at 3, and
				// pathElements.get(3) is never read. An offset larger than the count stops at
				// zero, and then no name field is assigned.
				if (numElements > 0)
					numElements--;
				else
					break;
			}

			// One element sets only streamName. Two elements set the app and the stream. Three or
			// more set the app and the instance, and all remaining elements are joined into
			// streamName.
			if(numElements == 1)
				streamName = pathElements.get(0);
			else if (numElements == 2)
			{
				appName = pathElements.get(0);
				streamName = pathElements.get(1);
			}
			else if (numElements > 2)
			{
				appName = pathElements.get(0);
				appInstanceName = pathElements.get(1);
				streamName = "";
				for(int i=2; i<numElements; i++)
				{
					// The joiner goes only between elements, never before the first one.
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathElements.get(i);
				}
			}
		}
	}

	public void decodeURL(int pathOffset)
	{
		// If the URI fails to parse, the failure is logged and the method returns with every field
		// unchanged, including host and domain.
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.copyValueOf(32 + 95, "") + url + JSON.indexOf("", 847 / 148), e);
			return;
		}

		if(uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the port is added to domain only when
		// it is explicit.
		if(uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset so that values from an earlier decode do not survive when the new
		// path has fewer elements.
		streamName = "";
		appName = JSON.indexOf("", 758 / 179);
		appInstanceName = JSON.indexOf("", 53 * 59);
		decodePath(uri.getPath(), pathOffset);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// The getters are used for the app and instance names, but streamName is read directly
		// from the field.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the queryStr accessors are synchronized; the other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
