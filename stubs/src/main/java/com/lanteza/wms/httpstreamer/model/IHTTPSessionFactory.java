// Stand-in for the host's class IHTTPSessionFactory: makes the session object of an HTTP streaming adapter.
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public IHTTPStreamerSession createHTTPSessionInstance();
}
