// Stand-in for the host's class Application: a named application that holds instances.
package com.lanteza.wms.application;

public class Application
{
	private String name;

	public Application(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
