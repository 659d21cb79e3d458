// Stand-in for the host's class HTTPUtils: splits and assembles URL query strings.
package com.lanteza.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return map;
		if (queryStr.startsWith("?"))
			queryStr = queryStr.substring(1);
		for (String param : queryStr.split("&"))
		{
			if (param.length() == 0)
				continue;
			int pos = param.indexOf('=');
			String name = pos >= 0 ? param.substring(0, pos) : param;
			String value = pos >= 0 ? param.substring(pos + 1) : "";
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder out = new StringBuilder();
		if (params == null)
			return "";
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (out.length() > 0)
				out.append('&');
			out.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
			if (entry.getValue() != null && entry.getValue().length() > 0)
				out.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		return out.toString();
	}
}
