// Stand-in for the host's class MediaReaderFactory: makes a media reader by its registered class name.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	// null when no reader is registered under the name
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaders mediaReaders, String name)
	{
		String className = mediaReaders == null ? null : mediaReaders.getClassName(name);
		if (className == null)
		{
			return null;
		}
		try
		{
			return (IMediaReader)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("cannot create media reader " + name + " (" + className + ")", e);
			return null;
		}
	}
}
