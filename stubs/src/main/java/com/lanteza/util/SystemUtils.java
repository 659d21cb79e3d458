// Stand-in for the host's class SystemUtils: security provider set-up and ${name} expansion.
package com.lanteza.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	// the JDK's own security providers do the AES the project needs: the stand-in host has no extra provider to add
	public static void addBouncyCastleSecurityProvider()
	{
	}

	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		if (str == null)
			return null;
		Matcher matcher = VARIABLE.matcher(str);
		StringBuffer out = new StringBuffer();
		while (matcher.find())
		{
			String name = matcher.group(1);
			String value = values != null ? values.get(name) : null;
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
