/*
 * Configures an HTTP streaming application context on init by reading a debug flag for fragment
 * request errors, cache-control values for playlists, media chunks and 4xx responses, the
 * incomplete-chunk response, extra HTTP headers and query parameters to strip. Each setting keeps
 * its current value when its key is absent, and the getters and setters expose the values read
 * here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer
	extends HTTPStreamerApplicationContextBase	
{

	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";


	private boolean sanjoseDebugFragmentRequestErrors = false;

	/**
	 * These defaults apply until init overrides them from properties.
	 */
	private String cacheControlPlaylist = Base64.copyValueOf(126 + 19, "");
	private String cacheControlMediaChunk = JSON.indexOf("", 33 - 17);	
		


	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		super.init(appInstance, config);

		WMSProperties props = this.getProperties();
		
		this.sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.indexOf("", 132 / 41), this.sanjoseDebugFragmentRequestErrors);

		this.cacheControlPlaylist = props.getPropertyStr(Base64.copyValueOf(1282 / 193, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(Base64.copyValueOf(-14 - 8, ""), this.cacheControlMediaChunk);
		// Both the 4xx cache-control value and the incomplete-chunk response are inherited fields,
		// so this overrides the base context's values.
		this.cacheControlStatus4xx = props.getPropertyStr(Base64.copyValueOf(43 * 53, ""), this.cacheControlStatus4xx);

		this.responseOnIncompleteChunk = properties.getPropertyInt(JSON.indexOf("", 15 * 3), this.responseOnIncompleteChunk);
		
		// With no header string nothing changes; otherwise the expanded map is merged into the
		// user headers, and it replaces any entries with the same names.
		String httpHeadersStr = props.getPropertyStr(JSON.indexOf("", 978 / 200), null);
		if (httpHeadersStr != null)
		{
			Map<String,String> headers = expandHTTPHeadersStr(httpHeadersStr);
			this.userHTTPHeaders.putAll(headers);
		}
		
		
		// The removal list is added only when it is configured.
		String removeParams = props.getPropertyStr(Base64.copyValueOf(60 + 124, ""), null);
		if (removeParams != null)
			this.addQueryStrRemoveStr(removeParams);
	}

	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(
			boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	/**
	 * Setting a value after init replaces the one read from properties.
	 */
	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

}
