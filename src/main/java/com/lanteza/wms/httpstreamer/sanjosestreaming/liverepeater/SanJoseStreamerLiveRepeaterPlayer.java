/*
 * Relays SanJose repeater items from a live packetizer on this server to a downstream connection,
 * as the player side of a live repeater stream. Each call to play(out, ...) polls the packetizer
 * named by the stream for items from the last sequence sent. It serializes each item and writes it
 * through packetOutput. packetOutput frames the item either through a WOWZ session or as chunked
 * messages whose payload is split by the client's send chunk size. The lastSequence, packetizerId
 * and workBuffer fields carry state between polls, and the repeater stream lock taken on the first
 * poll is released in close. init must run before play, because play reads the stream, names and
 * application instance that init records.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request from on the next poll; -1 before anything is sent and again after the
	 * packetizer instance changes, so the next fetch starts over.
	 */
	private long lastSequence = -1L;
	/**
	 * Scratch buffer that packetOutput builds headers in; it needs at least 12 bytes for the
	 * longest header and is sized from the client's send chunk size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer instance the last poll read from; -1 until the first one is seen.
	 */
	private int packetizerId = -1;
	private boolean packetizerActive = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerExists = false;
	private IApplicationInstance appInstance = null;
	/**
	 * True until the first play poll, which is where the repeater stream lock is taken, once.
	 */
	private boolean initPending = true;
	private String contextStr = "";

	@Override
	public void init(IMediaStream s, MediaStreamMap streams)
	{
		super.init(s, streams);

		stream = s;
		
		packetizerName = stream.getLiveStreamPacketizer();
		repeaterName = stream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// Checked only here; play uses it on its first call to decide whether to lock the repeater
		// streams.
		packetizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
		// Built once, so the log context stays fixed for the life of this player.
		contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		// Releases the lock taken on the first poll before the base class closes the stream.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is missing or shorter than nCapacity; it never shrinks, and
	 * old contents are not kept when it is replaced.
	 */
	protected void checkWorkBuffer(int nCapacity)
	{
		boolean bResize = false;
		if (workBuffer == null)
			bResize = true;
		else if (workBuffer.length < nCapacity)
			bResize = true;
		if (bResize)
			workBuffer = new byte[nCapacity];
	}

	public int play(IMediaStream callerStream, OutputStream out, AMFObj AMFO1, AMFObj HO, AMFObj HO2, long[] seqAndTime)
	{
		return 0;
	}

	/**
	 * Polls once and returns the bytes written to out, or 0 when there is no SanJose packetizer or
	 * nothing to send.
	 */
	public int play(OutputStream out, AMFObj AMFO1, AMFObj HO, AMFObj HO2, long[] seqAndTime)
	{
		int sendlen = 0;

		if (initPending)
		{
			if (packetizerExists)
			{
				String streamName = this.stream.getName();
				// The lock is keyed by the media caster name mapped from this stream's name,
				// together with the packetizer and repeater names.
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockKey = Base64.copyValueOf(84 + 90, "");
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, lockKey);
			}
			initPending = false;
		}

		// The chunk size is read on every poll, so a change on the client takes effect on the next
		// call.
		sendChunkSize = ((Client)this.stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// A missing packetizer is not treated as an error: the player marks itself inactive
			// and returns 0 until a later poll finds one.
			if (liveStreamPacketizer == null)
			{
				if (packetizerActive)
				{
					packetizerActive = false;
				}
				return sendlen;
			}
			
			if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSanJose))
				return sendlen;

			packetizerActive = true;

			List<SanJoseRepeaterHolder> outputItems = new ArrayList<SanJoseRepeaterHolder>();

			int thisPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// A different id means the packetizer was recreated, so sequences start over; a
			// repeater message goes out first, with one text when a packetizer was seen before (id
			// above 0) and another on the first one.
			if (packetizerId != thisPacketizerId)
			{
				lastSequence = -1L;
				SanJoseRepeaterHolder info = SanJoseRepeaterHolder.createRepeaterMessage(packetizerId > 0 ? JSON.indexOf("", 254/71) : JSON.indexOf("", 50+110));
				outputItems.add(info);
			}
			packetizerId = thisPacketizerId;
			
			LiveStreamPacketizerSanJose lsrp = (LiveStreamPacketizerSanJose)liveStreamPacketizer;

			// Adds the packetizer's items to outputItems, behind any message item already there,
			// using lastSequence as the starting point.
			lsrp.getRepeaterItemsSanJose(outputItems, lastSequence);
			
			int itemCount = outputItems.size();
			if (itemCount > 0)
			{
				sendlen += sendRepeaterHolders(outputItems, out, AMFO1, HO, HO2, seqAndTime);
				// The next poll starts one past the last item sent; a last sequence of 41 makes
				// the next request start at 42.
				lastSequence = outputItems.get(itemCount-1).getSequence() + 1L;
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the bytes already counted are still returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf(-23 - 2, "") + this.getContextStr() + JSON.indexOf("", 1513/244), e);
		}
		return sendlen;
	}

	public boolean play(IMediaStream callerStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder and writes it with the header state HO, the work buffer and the
	 * current chunk size; holders that serialize to null are skipped, and an exception ends the
	 * loop with the total so far.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> items, OutputStream out, AMFObj AMFO1, AMFObj HO, AMFObj HO2, long[] seqAndTime)
	{
		int retVal = 0;

		try
		{
			for(SanJoseRepeaterHolder srh : items)
			{
				SanJoseRepeaterHolderSerialized hs = srh.serialize();
				if (hs == null)
					continue;
				retVal += packetOutput(out, hs.getHeader(), hs.getHoffset(), hs.getHlen(), hs.getData(), hs.getDoffset(), hs.getDlen(), hs.getTimecode(), hs.getType(), HO, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf(53*53, "") + getContextStr() + JSON.indexOf("", -65-(-47)), e);
		}
		
		return retVal;
	}
	
	/**
	 * Writes one message of hlen header bytes followed by dlen data bytes, records the size, type,
	 * timecode and src sent in AMFO1, and returns the byte count; exceptions are logged and the
	 * count so far returned.
	 */
	public int packetOutput(OutputStream out, byte[] headerb, int hoffset, int hlen, byte[] datab, int doffset, int dlen, long timecode, int pktType, AMFObj AMFO1, byte[] sendBuffer, int streamSendBlockSize)
	{
	    int sendlen = 0;

	    try
	    {
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int streamId = AMFO1.getId();
			int src = 1;
			int streamSendSize = hlen + dlen;
			// The timecode goes out in absolute form on the first message and whenever it moves
			// backwards; otherwise the gap from the last one is sent, e.g. a previous 1000 and a
			// new 1040 give 40.
			boolean timecodeAbsolute = AMFO1.isNew();
			IFasterByteArrayWriteReference outFB = null;
			if (out instanceof IFasterByteArrayWriteReference)
				outFB = (IFasterByteArrayWriteReference)out;
			
			if (!timecodeAbsolute )
				timecodeAbsolute = (timecode < AMFO1.getAbsTimecode());
			
			long relativeTimecode = 0;
			if (timecodeAbsolute)
				relativeTimecode = timecode;
			else
				relativeTimecode = timecode - AMFO1.getAbsTimecode();
			
			AMFO1.setAbsTimecodeLong(timecode);
			AMFO1.setNew(false);
			
			boolean timecodeForSeq = timecodeAbsolute;
			boolean useExtendedTimecode = false;
			long timecodeField = relativeTimecode;
			// Values that do not fit in 24 bits are capped at 0xFFFFFF, which below switches to
			// the marker plus a 4-byte extended timecode; exactly 0xFFFFFF takes the extended form
			// too.
			if (timecodeField > 0x00FFFFFF)
			{
				timecodeField = 0x00FFFFFF;
			}
			
			// Protocol 4 writes through the WOWZ session with a header object and sends the whole
			// payload at once, without chunk splitting.
			if (protocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzaHeader = new WOWZHeader();
				wowzaHeader.cid = streamId;
				wowzaHeader.timecode = relativeTimecode;
				wowzaHeader.isTimecodeAbs = timecodeForSeq;
				
				wowzaHeader.size = streamSendSize;
				wowzaHeader.type = pktType;
				wowzaHeader.src = src;
				wowzaHeader.updateFlags();
				
				AMFO1.setSize(streamSendSize);
				AMFO1.setType(pktType);
				AMFO1.setTimecode(timecodeForSeq ? 0 : relativeTimecode);
				AMFO1.setLastSentAbsTimecode(timecodeForSeq);
				AMFO1.setSrc(src);
				
				sendlen += wowzaSession.sendStart(out);
				sendlen += wowzaSession.writeHeader(out, wowzaHeader);
				if (streamSendSize > 0)
				{
					int len = 0;
					// add the data
					if (outFB != null)
					{
						if (hlen > 0)
							outFB.write(headerb, hoffset, hlen, true);
						if (dlen > 0)
							outFB.write(datab, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(headerb, hoffset, hlen);
						if (dlen > 0)
							out.write(datab, doffset, dlen);
					}
					len += streamSendSize;
					sendlen += len;
				}
				sendlen += wowzaSession.sendStop(out);
			}
			else
			{
				// Always 0 here, so headers are built from index 0 of sendBuffer.
				byte firstByteOffset = 0;

				// Layout: byte 0 id, bytes 1-3 timecode, 4-6 size, 7 type, then 8-11 src when
				// needed, leaving smx at 8 or 12.
				int smx = 0;
				sendBuffer[smx++] = (byte) ((0xff) & streamId);
				
				if (timecodeField >= 0x00FFFFFF)
				{
					sendBuffer[smx++] = (byte) (0xFF);
					sendBuffer[smx++] = (byte) (0xFF);
					sendBuffer[smx++] = (byte) (0xFF);
					useExtendedTimecode = true;
				}
				else
				{
					sendBuffer[smx++] = (byte) (0xFF & ((timecodeField) >> 16));
					sendBuffer[smx++] = (byte) (0xFF & ((timecodeField) >> 8));
					sendBuffer[smx++] = (byte) (0xFF & (timecodeField));
				}
				
				// write the stream send size
				sendBuffer[smx++] = (byte)(0xff & (streamSendSize >> 16));
				sendBuffer[smx++] = (byte)(0xff & (streamSendSize >> 8));
				sendBuffer[smx++] = (byte)(0xff & (streamSendSize));
				// write the content type
				sendBuffer[smx++] = (byte) (pktType);

				AMFO1.setSize(streamSendSize);
				AMFO1.setType(pktType);
				AMFO1.setTimecode(timecodeForSeq ? 0 : relativeTimecode);
				// The src bytes are written little-endian, and only for absolute timecodes or when
				// src differs from the last one sent.
				if (timecodeForSeq || AMFO1.getSrc() != src)
				{
					sendBuffer[smx++] = (byte)(0xff & (src));
					sendBuffer[smx++] = (byte)(0xff & (src >> 8));
					sendBuffer[smx++] = (byte)(0xff & (src >> 16));
					sendBuffer[smx++] = (byte)(0xff & (src >> 24));
					AMFO1.setSrc(src);
				}
				AMFO1.setLastSentAbsTimecode(timecodeForSeq);
				
				// Ids of 64 and above use an extended form: first byte 0 for two bytes or 1 for
				// three, then id minus 64 low byte first; 70 gives {0, 6} and 400 gives {1, 0x50,
				// 0x01}.
				if (streamId >= 64)
				{
					// write the send stream id
					int sidExtended = streamId - 64;
					int headerIDExtLen = 2;
					if(sidExtended > 0xFF)
						headerIDExtLen++;
						
					byte[] idb = new byte[headerIDExtLen];
					idb[0] = (byte) (headerIDExtLen - 2);
					// Without src the header is the short form, marked by adding 64 (0x40) to the
					// first byte.
					if (smx < (12 + firstByteOffset))
						idb[0] = (byte) (64 + (headerIDExtLen - 2));

					idb[1] = (byte) (0xFF & sidExtended);
					if (headerIDExtLen==3)
						idb[2] = (byte) (0xFF & (sidExtended >> 8));

					if (outFB != null)
					{
						outFB.write(idb, 0, headerIDExtLen, true);
						// idb replaces the one-byte id in sendBuffer[0], so the rest of the header
						// is sent from index 1.
						byte[] pad = new byte[smx - (firstByteOffset + 1)];
						System.arraycopy(sendBuffer, firstByteOffset + 1, pad, 0, smx - (firstByteOffset + 1));
						outFB.write(pad, 0, pad.length, true);
					}
					else
					{
						out.write(idb, 0, headerIDExtLen);
						out.write(sendBuffer, 1 + firstByteOffset, smx - (firstByteOffset + 1));
					}
					// Header bytes sent: smx without the single id byte, plus the extended id
					// bytes.
					sendlen = smx + (headerIDExtLen-1);
				}
				else
				{
					// Same short-form marker as in the extended branch, set directly on the id
					// byte.
					if (smx < (12 + firstByteOffset))
						sendBuffer[firstByteOffset] |= 0x40;

					if (outFB != null)
					{
						byte[] subBuffer = new byte[smx - firstByteOffset];
						System.arraycopy(sendBuffer, firstByteOffset, subBuffer, 0, smx - firstByteOffset);
						outFB.write(subBuffer, 0, subBuffer.length, true);
					}
					else
					{
						out.write(sendBuffer, firstByteOffset, smx - firstByteOffset);
					}
					sendlen = smx - firstByteOffset;
				}
				
				// The extended timecode follows the header; reusing sendBuffer[0..3] works because
				// the header bytes were already written to out.
				if (useExtendedTimecode)
				{
					sendBuffer[0] = (byte) (0xFF & (relativeTimecode >> 24));
					sendBuffer[1] = (byte) (0xFF & (relativeTimecode >> 16));
					sendBuffer[2] = (byte) (0xFF & (relativeTimecode >> 8));
					sendBuffer[3] = (byte) (0xFF & relativeTimecode);
					
					if (outFB != null)
					{
						byte[] subBuffer = new byte[4];
						System.arraycopy(sendBuffer, 0, subBuffer, 0, 4);
						outFB.write(subBuffer, 0, subBuffer.length, true);
					}
					else
					{
						out.write(sendBuffer, 0, 4);
					}
					sendlen += 4;
				}
				
				// The payload is split into chunks of at most streamSendBlockSize bytes, header
				// bytes before data bytes; hlen 11, dlen 300 and block 128 give chunks of 11+117,
				// 128 and 55.
				if (streamSendSize > 0)
				{
					// split the streams in to chunks
					
					// buffered payload
					int payloadSize = hlen + dlen;
					int recordOffset = 0;
					int streamSendPos = 0;

					// for each split send the header + id header + sentSize
					while (true)
					{
						// Every chunk after the first gets a continuation header: the id with both
						// top bits set (0xC0), or 192 plus the extended id form, followed again by
						// the 4-byte extended timecode when it is in use.
						if ((recordOffset + streamSendPos) > 0)
						{
							// continuation chunk header
							if (streamId >= 64)
							{
								// 64 or more: extended stream id
								int sidExtended = streamId - 64;
								int headerIDExtLen = 2;
								
								if(sidExtended > 0xFF)
									headerIDExtLen++;

								sendBuffer[0] = (byte) (192 + (headerIDExtLen - 2));
								sendBuffer[1] = (byte) (0xFF & sidExtended);
								if (headerIDExtLen == 3)
								{
									sendBuffer[2] = (byte) (0xFF & (sidExtended >> 8));
								}

								if (outFB != null)
								{
									byte[] subBuffer = new byte[headerIDExtLen];
									System.arraycopy(sendBuffer, 0, subBuffer, 0, headerIDExtLen);
									outFB.write(subBuffer, 0, subBuffer.length, true);
								}
								else
								{
									out.write(sendBuffer, 0, headerIDExtLen);
								}
								sendlen += headerIDExtLen;
							}
							else
							{
								// write the one byte header with 192 + streamID
								sendBuffer[0] = (byte) (0xFF & streamId | 0xC0);

								if (outFB != null)
								{
									byte[] subBuffer = new byte[1];
									System.arraycopy(sendBuffer, 0, subBuffer, 0, 1);
									outFB.write(subBuffer, 0, subBuffer.length, true);
								}
								else
								{
									out.write(sendBuffer, 0, 1);
								}
								sendlen++;
							}
							
							// write the extended timecode
							if (useExtendedTimecode)
							{
								sendBuffer[0] = (byte) (0xFF & (relativeTimecode >> 24));
								sendBuffer[1] = (byte) (0xFF & (relativeTimecode >> 16));
								sendBuffer[2] = (byte) (0xFF & (relativeTimecode >> 8));
								sendBuffer[3] = (byte) (0xFF & relativeTimecode);

								if (outFB != null)
								{
									byte[] subBuffer = new byte[4];
									System.arraycopy(sendBuffer, 0, subBuffer, 0, 4);
									outFB.write(subBuffer, 0, subBuffer.length, true);
								}
								else
								{
									out.write(sendBuffer, 0, 4);
								}
								sendlen += 4;
							}
						}

						int remainingLength = payloadSize - (recordOffset + streamSendPos);
						// The loop relies on a positive block size to advance.
						int splitLength = streamSendBlockSize;
						if (splitLength > remainingLength)
							splitLength = remainingLength;
						if (splitLength > 0)
						{
							// recordOffset counts header bytes sent and streamSendPos data bytes
							// sent; a chunk finishes the header first and fills the rest from
							// data.
							if (recordOffset < hlen)
							{
								int seekAmount = splitLength;
								if (seekAmount > (hlen - recordOffset))
									seekAmount = hlen - recordOffset;
								if (outFB != null)
								{
									outFB.write(headerb, hoffset + recordOffset, seekAmount, true);
								}
								else
								{
									out.write(headerb, hoffset + recordOffset, seekAmount);
								}
								recordOffset += seekAmount;
								sendlen += seekAmount;
								splitLength -= seekAmount;
							}
							if (splitLength > 0)
							{
								int seekAmount = splitLength;
								if (seekAmount > (dlen - streamSendPos))
									seekAmount = dlen - streamSendPos;
								if (outFB != null)
								{
									outFB.write(datab, doffset + streamSendPos, seekAmount, true);
								}
								else
								{
									out.write(datab, doffset + streamSendPos, seekAmount);
								}
								streamSendPos += seekAmount;
								sendlen += seekAmount;
								splitLength -= seekAmount;
							}
						}
						// Stops once header and data together reach payloadSize.
						if (recordOffset + streamSendPos < payloadSize)
						{
							continue;
						}
						break;
					}
				}
			}
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", -3-(-12)) + getContextStr() + JSON.indexOf("", 117-97), e);
	    }
        return sendlen;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Joins application name, instance name and stream name; each part is guarded separately, so a
	 * failure in one still leaves the others.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr += appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (stream != null)
				contextStr += "" + stream.getName();
		}
		catch (Exception e)
		{
		}
		return contextStr;
	}
}
