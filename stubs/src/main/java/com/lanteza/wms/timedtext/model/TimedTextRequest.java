// Stand-in for the host's class TimedTextRequest: which caption languages or caption file a request asks for.
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;

public class TimedTextRequest
{
	protected String languageURLRequestName = null;
	protected String languageRequestStr = null;
	protected List<String> languageIDs = new ArrayList<String>();
	protected String filenameQueryParam = null;
	protected String filename = null;

	public TimedTextRequest()
	{
	}

	// a comma-separated list of language ids
	public static List<String> parseTimedTextLanguageIDs(String str)
	{
		List<String> ids = new ArrayList<String>();
		for (String id : str.split(","))
		{
			if (id.trim().length() > 0)
				ids.add(id.trim());
		}
		return ids;
	}

	/**
	 * In this stub the setters only store their values, and there are no getters to read them
	 * back.
	 */
	public void setLanguageURLRequestName(String languageURLRequestName)
	{
		this.languageURLRequestName = languageURLRequestName;
	}

	public void setLanguageRequestStr(String languageRequestStr)
	{
		this.languageRequestStr = languageRequestStr;
	}

	@SuppressWarnings("unchecked")
	public void setLanguageIDs(List languageIDs)
	{
		this.languageIDs = languageIDs;
	}

	public void setFilenameQueryParam(String filenameQueryParam)
	{
		this.filenameQueryParam = filenameQueryParam;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
}
