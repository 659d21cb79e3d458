// Stand-in for the host's class ModuleConnect: gives the number of a licence message.
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static int getN(int n)
	{
		return n;
	}
}
