// Stand-in for the host's class NullLiveReceiver: a live receiver base that keeps how much of each packet type it has read so far.
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public class NullLiveReceiver
{
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	private IMediaStream stream = null;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
		resetLevels();
	}

	public void close()
	{
		resetLevels();
		stream = null;
	}

	// the host hands the receiver each message its repeater connection reads; a null receiver drops them
	public void addVideoData(byte[] b, int offset, int size, int totalSize, long timecode)
	{
	}

	public void addAudioData(byte[] b, int offset, int size, int totalSize, long timecode)
	{
	}

	public void addDataData(byte[] b, int offset, int size, int totalSize, long timecode)
	{
	}

	// the sender's timeline restarted: partly read packets are dropped
	public void resetTimecodes()
	{
		resetLevels();
	}

	private void resetLevels()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}
}
