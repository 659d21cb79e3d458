// Stand-in for the host's class MediaListUtils: reads a SMIL file of the application's content folder into a media list.
package com.lanteza.wms.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

public class MediaListUtils
{
	// each <switch> (or the <body> when it has none) is a segment; its <video>/<audio> elements are the renditions.
	// Returns null when the file is missing.
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession) throws Exception
	{
		// the extension comes as "smil" or with its colon, "smil:"
		String ext = StringUtils.removeEnd(streamExt, ":");
		String fileName = streamName;
		if (ext != null && fileName.startsWith(ext + ":"))
			fileName = fileName.substring(ext.length() + 1);
		if (ext != null && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;

		File file = new File(appInstance.getStreamStoragePath(), fileName);
		if (!file.isFile())
			return null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		// With this feature on, a SMIL file that carries a DOCTYPE declaration makes parse throw
		// instead of being read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(file);

		MediaList mediaList = new MediaList();
		NodeList switches = doc.getElementsByTagName("switch");
		if (switches.getLength() == 0)
		{
			NodeList bodies = doc.getElementsByTagName("body");
			if (bodies.getLength() > 0)
				mediaList.addSegment(readSegment((Element)bodies.item(0)));
		}
		for (int i = 0; i < switches.getLength(); i++)
			mediaList.addSegment(readSegment((Element)switches.item(i)));

		return mediaList;
	}

	private static MediaListSegment readSegment(Element parent)
	{
		MediaListSegment segment = new MediaListSegment();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element element = (Element)node;
			String tag = element.getTagName();
			if (!tag.equals("video") && !tag.equals("audio"))
				continue;

			MediaListRendition rendition = new MediaListRendition(tag.equals("video") ? 9 : 8, element.getAttribute("src"));

			long bitrate = parseLong(element.getAttribute("system-bitrate"), 0);
			if (bitrate <= 0)
				bitrate = parseLong(element.getAttribute("video-bitrate"), 0) + parseLong(element.getAttribute("audio-bitrate"), 0);
			rendition.setBitrateTotal(bitrate);

			long clipBegin = parseClock(element.getAttribute("clipBegin"));
			if (clipBegin >= 0)
				rendition.setPlayStart(clipBegin);
			long dur = parseClock(element.getAttribute("dur"));
			if (dur >= 0)
				rendition.setPlayDuration(dur);

			NodeList params = element.getElementsByTagName("param");
			for (int j = 0; j < params.getLength(); j++)
			{
				Element param = (Element)params.item(j);
				// This stub reads only the audioOnly param and ignores any other param of a
				// rendition.
				if (param.getAttribute("name").equalsIgnoreCase("audioOnly"))
					rendition.setAudioOnly(param.getAttribute("value").equalsIgnoreCase("true"));
			}

			segment.addRendition(rendition);
		}
		return segment;
	}

	private static long parseLong(String str, long defaultValue)
	{
		try
		{
			return str.length() == 0 ? defaultValue : Long.parseLong(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	// SMIL clock value in milliseconds: "1500ms", "12.5s", "12.5" (seconds), "hh:mm:ss.f"; -1 if absent or not understood
	private static long parseClock(String str)
	{
		str = str.trim();
		try
		{
			if (str.length() == 0)
				return -1;
			if (str.endsWith("ms"))
				return Math.round(Double.parseDouble(str.substring(0, str.length() - 2)));
			if (str.endsWith("s"))
				return Math.round(Double.parseDouble(str.substring(0, str.length() - 1)) * 1000);
			double seconds = 0;
			for (String part : str.split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
			return Math.round(seconds * 1000);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
