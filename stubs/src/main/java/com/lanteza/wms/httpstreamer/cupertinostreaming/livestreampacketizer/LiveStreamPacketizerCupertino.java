// Stand-in for the host's class LiveStreamPacketizerCupertino: another format's packetizer, only named here as a logger owner.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamPacketizerCupertino
{
}
