// Stand-in for the host's class MediaReaderMP3: opens an MP3 file from the application's storage path and reads its frames.
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaReaderMP3 implements IMediaReader
{
	protected Object lock = new Object();

	protected MP3Bitstream bitstream = null;
	// the frame header read last
	protected MP3FrameHeader h = null;
	// the 4 header bytes of a frame, and the FLV audio tag byte that goes before them
	protected byte[] syncHeader = new byte[4];
	protected byte[] packetHeader = new byte[1];

	// from the first frame
	protected int layers = 0;
	protected int channels = 0;
	protected int frequency = 0;
	protected int samplesPerFrame = 0;

	// duration in milliseconds; streamSize: bytes of audio frames; length: bytes of the file
	protected long duration = 0;
	protected long streamSize = 0;
	protected long length = 0;

	// samples before the next frame to read
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;

	private String basePath = null;
	private String streamName = null;
	private RandomAccessFile file = null;
	// byte offset of each frame, in order
	private long[] frameOffsets = new long[0];
	private int frameCount = 0;
	private long dataEnd = 0;
	private List<ByteBuffer> metadata = new ArrayList<ByteBuffer>();

	public MediaReaderMP3()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String streamName)
	{
		this.basePath = basePath != null ? basePath : (appInstance != null ? appInstance.getStreamStoragePath() : null);
		this.streamName = streamName;
	}

	@Override
	public boolean open(String basePath, String streamName)
	{
		synchronized (lock)
		{
			close();
			if (basePath == null)
				basePath = this.basePath;
			if (streamName == null)
				streamName = this.streamName;
			if (streamName == null)
				return false;

			File f = new File(basePath, streamName);
			if (!f.isFile() && !streamName.toLowerCase().endsWith(".mp3"))
				f = new File(basePath, streamName + ".mp3");
			if (!f.isFile())
				return false;

			try
			{
				file = new RandomAccessFile(f, "r");
				length = file.length();
				long start = skipID3v2();
				dataEnd = length;
				// an ID3v1 tag: the last 128 bytes start with "TAG"
				if (length - start >= 128)
				{
					byte[] tag = new byte[3];
					file.seek(length - 128);
					file.readFully(tag);
					if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
						dataEnd = length - 128;
				}
				bitstream = new MP3Bitstream(file, start, dataEnd);
				indexFrames();
				if (frameCount == 0)
				{
					close();
					return false;
				}
				buildMetadata();
				setStreamPosition(frameOffsets[0]);
				return true;
			}
			catch (IOException e)
			{
				close();
				return false;
			}
		}
	}

	// the offset after an ID3v2 tag at the file start (0 if there is none)
	private long skipID3v2() throws IOException
	{
		if (length < 10)
			return 0;
		byte[] head = new byte[10];
		file.seek(0);
		file.readFully(head);
		if (head[0] != 'I' || head[1] != 'D' || head[2] != '3')
			return 0;
		long size = ((head[6] & 0x7F) << 21) | ((head[7] & 0x7F) << 14) | ((head[8] & 0x7F) << 7) | (head[9] & 0x7F);
		long end = 10 + size + ((head[5] & 0x10) != 0 ? 10 : 0);
		return Math.min(end, length);
	}

	// walks all frames once: their offsets, the stream values and the duration
	private void indexFrames() throws IOException
	{
		MP3FrameHeader first = null;
		frameCount = 0;
		streamSize = 0;
		MP3FrameHeader fh;
		while ((fh = bitstream.syncFrame()) != null)
		{
			long pos = bitstream.getFramePosition();
			int frameLength = fh.getFrameLength();
			if (frameLength <= 4 || pos + frameLength > dataEnd)
				break;
			if (first == null)
			{
				first = fh;
				bitstream.reference = fh;
			}
			if (frameCount == frameOffsets.length)
				frameOffsets = Arrays.copyOf(frameOffsets, Math.max(1024, frameCount * 2));
			frameOffsets[frameCount++] = pos;
			streamSize += frameLength;
			bitstream.setPosition(pos + frameLength);
		}
		if (first == null)
			return;

		layers = first.getLayer();
		channels = first.getChannels();
		frequency = first.getSampleRate();
		samplesPerFrame = first.getSamplesPerFrame();
		duration = sample2TC((long)frameCount * samplesPerFrame);

		// FLV audio tag byte: MP3, rate code, 16-bit, mono/stereo
		int rateCode = frequency >= 44100 ? 3 : (frequency >= 22050 ? 2 : (frequency >= 11025 ? 1 : 0));
		packetHeader[0] = (byte)((2 << 4) | (rateCode << 2) | (1 << 1) | (channels == 2 ? 1 : 0));
	}

	// an AMF0 onMetaData message with the stream values
	private void buildMetadata()
	{
		AMFDataMixedArray values = new AMFDataMixedArray();
		values.put("duration", new AMFDataItem(duration / 1000.0));
		values.put("audiocodecid", new AMFDataItem(2));
		values.put("audiosamplerate", new AMFDataItem(frequency));
		values.put("audiochannels", new AMFDataItem(channels));
		values.put("audiodatarate", new AMFDataItem(duration > 0 ? streamSize * 8.0 / duration : 0));
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem("onMetaData"));
		message.add(values);
		metadata = new ArrayList<ByteBuffer>();
		metadata.add(ByteBuffer.wrap(message.serialize()));
	}

	@Override
	public List<ByteBuffer> getMetadata()
	{
		return metadata;
	}

	// milliseconds at a sample count
	protected long sample2TC(long sample)
	{
		if (frequency <= 0)
			return 0;
		return sample * 1000 / frequency;
	}

	// the frame that holds timecode tc (ms); every MP3 frame is a sync point, so each seek type lands on it
	public PlaylistSeekResult seek(long tc, int seekType)
	{
		synchronized (lock)
		{
			if (frameCount == 0 || samplesPerFrame <= 0)
				return null;
			long frame = Math.max(0, tc) * frequency / 1000 / samplesPerFrame;
			long pos = frame < frameCount ? frameOffsets[(int)frame] : dataEnd;
			return new PlaylistSeekResult(pos);
		}
	}

	// moves the reader to the frame at (or before) a byte offset
	public void setStreamPosition(long pos)
	{
		synchronized (lock)
		{
			if (bitstream == null)
				return;
			int idx = Arrays.binarySearch(frameOffsets, 0, frameCount, pos);
			if (idx < 0)
				idx = Math.max(0, -idx - 2);
			if (pos >= dataEnd)
				idx = frameCount;
			bitstream.setPosition(idx < frameCount ? frameOffsets[idx] : dataEnd);
			currentSample = (long)idx * samplesPerFrame;
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException e)
				{
				}
			}
			file = null;
			bitstream = null;
			h = null;
			frameCount = 0;
			currentSample = 0;
		}
	}
}
