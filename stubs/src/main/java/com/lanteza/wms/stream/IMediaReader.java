// Stand-in for the host's class IMediaReader: reads a media file for a stream.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String streamName);

	public boolean open(String basePath, String streamName);

	public List<ByteBuffer> getMetadata();

	public void close();
}
