// Stand-in for the host's class LicensingException: thrown when a licensed feature is not licensed.
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
