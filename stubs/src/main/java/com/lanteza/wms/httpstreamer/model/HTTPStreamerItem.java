// Stand-in for the host's class HTTPStreamerItem: the configuration entry of an HTTP streamer; nothing in it is read here.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerItem
{
}
