// Stand-in for the host's class WMSLogger: writes each log message as one line on stderr.
package com.lanteza.wms.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.lanteza.wms.stream.IMediaStream;

public class WMSLogger
{
	private String name;

	public WMSLogger(String name)
	{
		this.name = name;
	}

	// debug lines are on when java.util.logging lets FINE through for this logger's name
	public boolean isDebugEnabled()
	{
		return Logger.getLogger(name).isLoggable(Level.FINE);
	}

	public void info(String message)
	{
		write("INFO", message, null);
	}

	// access-log form: connection, stream, category, event, status, context
	public void info(Object client, IMediaStream stream, String category, String event, int status, String context)
	{
		write("INFO", category + " " + event + " " + status + " " + context + (stream != null ? " stream=" + stream.getName() : ""), null);
	}

	public void warn(String message)
	{
		write("WARN", message, null);
	}

	public void warn(String message, Throwable t)
	{
		write("WARN", message, t);
	}

	public void error(String message)
	{
		write("ERROR", message, null);
	}

	public void error(String message, Throwable t)
	{
		write("ERROR", message, t);
	}

	private void write(String level, String message, Throwable t)
	{
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized (System.err)
		{
			System.err.println(time + " " + level + " " + name + ": " + message);
			if (t != null)
				t.printStackTrace(System.err);
		}
	}
}
