// Stand-in for the host's class HTTPStreamerUtils: URL decoding and encoding, and reading an encryption key file.
package com.lanteza.wms.httpstreamer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerUtils
{
	// percent escapes only: a '+' in a path stays a '+'
	public static String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			return str;
		}
	}

	// a query parameter value: '+' is a space
	public static String urlDecodeParam(String str)
	{
		try
		{
			return URLDecoder.decode(str, StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			return str;
		}
	}

	public static String urlEncodeParam(String str)
	{
		try
		{
			return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			return str;
		}
	}

	// lines "name: value" or "name=value"; blank lines and lines starting with '#' are skipped
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> params = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
				{
					continue;
				}
				int colon = line.indexOf(':');
				int equals = line.indexOf('=');
				int sep = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
				if (sep > 0)
				{
					params.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return params;
	}
}
