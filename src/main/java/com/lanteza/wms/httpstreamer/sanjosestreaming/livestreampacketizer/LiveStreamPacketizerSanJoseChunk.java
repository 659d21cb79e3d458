/*
 * Builds one fragment as an ordered list of byte-range blocks rather than one array, so tag bodies
 * can be added without copying. A tag goes in as addRTMPHeader, then its body through addBlock,
 * then addRTMPFooter. addMDATHeader has to come last: it sizes the box from dataLen at that
 * moment, puts the box header in front and marks the chunk filled. dataLen is kept equal to the
 * sum of all block lengths by every add and by setBlockList, and readers concatenate getBlockList
 * in order to get the fragment bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// one fragment: FLV tags (header, body, previous-tag-size) in an mdat box
public class LiveStreamPacketizerSanJoseChunk
{
	/**
	 * Counted twice per tag: once as the header itself and once inside the previous-tag-size
	 * footer.
	 */
	private static final int FLV_TAG_HEADER_SIZE = 11;
	private static final int MDAT_HEADER_SIZE = 8;

	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private int streamMode = 0;
	private boolean cacheable = false;
	/**
	 * Set to true only by addMDATHeader.
	 */
	private boolean fillSuccessful = false;
	/**
	 * Running byte total of blockList; addMDATHeader uses it as the box payload size, so it must
	 * always match the list.
	 */
	private int dataLen = 0;
	/**
	 * List order is the byte order of the fragment; each block refers to the caller's array as
	 * given.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * The array range is stored by reference, so its bytes must stay unchanged until the chunk is
	 * sent; len is added to dataLen without any bounds check.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		dataLen += len;
	}

	// 11-byte FLV tag header: type, 24-bit data size, 24-bit timecode and its upper 8 bits, 24-bit stream id 0
	public void addRTMPHeader(int type, int size, long timecode)
	{
		// Bytes 8-10 are never written and stay zero. For example, type 9, size 1000 and timecode
		// 0x01020304 give 09 00 03 E8 02 03 04 01 00 00 00.
		byte[] header = new byte[FLV_TAG_HEADER_SIZE];
		header[0] = (byte)type;
		// Only the low 24 bits of size survive the byte casts.
		header[1] = (byte)(size >> 16);
		header[2] = (byte)(size >> 8);
		header[3] = (byte)size;
		header[4] = (byte)(timecode >> 16);
		header[5] = (byte)(timecode >> 8);
		header[6] = (byte)timecode;
		// Bits 24-31 go after the low 24 bits, so 0x01020304 is laid out as 02 03 04 01; bits
		// above 31 are dropped.
		header[7] = (byte)(timecode >> 24);
		addBlock(header, 0, header.length);
	}

	// 4-byte previous tag size: tag header plus data
	public void addRTMPFooter(int size)
	{
		// For example, a 6-byte body gives 17, matching the header size passed to addRTMPHeader.
		int tagSize = FLV_TAG_HEADER_SIZE + size;
		byte[] footer = new byte[4];
		footer[0] = (byte)(tagSize >> 24);
		footer[1] = (byte)(tagSize >> 16);
		footer[2] = (byte)(tagSize >> 8);
		footer[3] = (byte)tagSize;
		addBlock(footer, 0, footer.length);
	}

	// puts the mdat box header in front of the blocks; the chunk is complete after this
	public void addMDATHeader()
	{
		// The box size includes its own 8-byte header; for example, 100 bytes of tags give 108.
		int boxSize = dataLen + MDAT_HEADER_SIZE;
		byte[] header = new byte[MDAT_HEADER_SIZE];
		header[0] = (byte)(boxSize >> 24);
		header[1] = (byte)(boxSize >> 16);
		header[2] = (byte)(boxSize >> 8);
		header[3] = (byte)boxSize;
		header[4] = 'm';
		header[5] = 'd';
		header[6] = 'a';
		header[7] = 't';
		// Inserted at index 0 so it precedes all tags already added.
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
		// After this, dataLen equals the box size, which is the whole fragment length.
		dataLen += header.length;
		fillSuccessful = true;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Takes the given list as is and recomputes dataLen from its blocks; fillSuccessful is left as
	 * it was.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
		dataLen = 0;
		for (LiveStreamingSanJoseBlock block : blockList)
			dataLen += block.getLen();
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}
}
