// Stand-in for the host's class RtmpRequestMessage: one HTTP request as the host's connection hands it over (type, path, headers, body).
package com.lanteza.wms.server;

import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.vhost.IVHost;

public class RtmpRequestMessage
{
	// type 3 is the host's idle check of a connection; other types carry a request
	private int type;
	private String method = "GET";
	private String path;
	private IVHost vhost;
	private long createTime = System.currentTimeMillis();
	private String remoteAddr = null;
	private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private byte[] body = new byte[0];

	public RtmpRequestMessage(int type, String path, IVHost vhost)
	{
		this.type = type;
		this.path = path;
		this.vhost = vhost;
	}

	public int getType()
	{
		return type;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
