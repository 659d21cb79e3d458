// Stand-in for the host's class RTSPResponseMessage: named here only for its logger.
package com.lanteza.wms.rtsp;

public class RTSPResponseMessage
{
}
