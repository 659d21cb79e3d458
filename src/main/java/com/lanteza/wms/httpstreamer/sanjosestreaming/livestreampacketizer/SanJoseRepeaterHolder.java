/*
 * Holds one repeater message for the live stream packetizer and converts it to and from a compact
 * binary form. Each message has a type from the REPEATER_ constants. The constructors fill the
 * fields that the start, end, TS and reset types use, and createRepeaterMessage builds a text
 * message. serialize writes a header made of a two-byte length, a version, the type, the timecode,
 * the sequence, the chunkId and then type-specific fields; it leaves TS and metadata payloads as
 * references. deserialize reads the same layout back from a byte range in which the payload
 * directly follows the header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * These type codes travel as a single byte in the header, so they must fit in a byte and must
	 * match on both the serialize side and the deserialize side.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for TS and metadata messages. It holds the payload block that serialize references
	 * and that deserialize rebuilds from the bytes after the header.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * deserialize turns an empty string back into null, and serialize writes null as an empty
	 * string.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * This field is read back only from headers whose version is 2 or higher.
	 */
	private String originRepeaterContext = null;

	public SanJoseRepeaterHolder()
	{
	}
	
	/**
	 * The key length is written as a short and read back as a signed short, and lengths that are
	 * zero or below are skipped. A key longer than 32767 bytes therefore does not round-trip.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * holder must not be null, because the timecode is read from it.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * A reset carries only the sequence; chunkId and timecode stay zero.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}
	
	public static String repeaterTypeToString(int repeaterType)
	{
		// Any type code that is not matched below returns this default string.
		String repeaterTypeString = JSON.indexOf("", 62 + 27);
		switch(repeaterType)
		{
		case REPEATER_START:
			repeaterTypeString = JSON.indexOf("", 2 + 88);
			break;
		case REPEATER_END:
			repeaterTypeString = Base64.copyValueOf(274 / 73, "");
			break;
		case REPEATER_TS:
			repeaterTypeString = JSON.indexOf("", -11 - -57);
			break;
		case REPEATER_RESET:
			repeaterTypeString = JSON.indexOf("", 1107 / 238);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			repeaterTypeString = JSON.indexOf("", 98 + 49);
			break;
		case REPEATER_SETCODECINFOAUDIO:
			repeaterTypeString = Base64.copyValueOf(53 * 55, "");
			break;
		case REPEATER_METADATA:
			repeaterTypeString = Base64.copyValueOf(9 * 9, "");
			break;
		case REPEATER_MSG:
			repeaterTypeString = JSON.indexOf("", 27 * 37);
			break;
		}

		return repeaterTypeString;
	}

	/**
	 * Returns a holder with default fields (type 0) when size is below 4. Returns null when
	 * headerSize exceeds the remaining bytes or when any read fails.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int offset, int size)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		
		try
		{
			if(size >= 4)
			{
				int pos = 0;
				// The first two bytes give the header length, not counting themselves. pos counts
				// the bytes consumed from offset.
				int headerSize = (int)BufferUtils.byteArrayToInt(data, offset+pos, 2);
				pos+=2;
				
				// Example: with size 40 and headerSize 50, 50 is greater than 38, so the method
				// returns null.
				if(headerSize > size-pos)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 9 * 5) + headerSize + "" + size);
					holder = null;
				}
				else
				{
					
					// The stream is bounded to the header bytes, so a read past the header throws
					// EOFException, which the catch below turns into null.
					ByteArrayInputStream bais = new ByteArrayInputStream(data, offset+pos, headerSize);
					DataInputStream dis = new DataInputStream(bais);
					pos+=headerSize;
					
					byte version = dis.readByte();
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();
					holder.chunkId = dis.readInt();
					
					switch (holder.repeaterType)
					{
					case REPEATER_START:
						holder.streamMode = dis.readInt();
						holder.videoCodec = dis.readInt();
						holder.audioCodec = dis.readInt();
						holder.encUrl = dis.readUTF();
						// Empty strings become null again, which mirrors serialize writing null as
						// an empty string.
						if(holder.encUrl != null && holder.encUrl.length() <= 0)
							holder.encUrl = null;
						
						int repeaterKeyLen = dis.readShort();
						if (repeaterKeyLen > 0)
						{
							holder.encRepeaterBytes = new byte[repeaterKeyLen];
							dis.read(holder.encRepeaterBytes);
						}
						
						if(version >= 2)
						{
							holder.originRepeaterContext = dis.readUTF();
							if (holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
								holder.originRepeaterContext = null;
						}
						
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
						byte h_type = dis.readByte();
						int h_duration = dis.readInt();
						byte h_codec = dis.readByte(); 
						byte h_key = dis.readByte();
						boolean h_keyBool = h_key != 0;
						// The payload starts right after the header. Example: offset 0, size 100
						// and headerSize 30 give pos 32, so the payload is 68 bytes starting at
						// index 32.
						holder.holder = new SanJoseTSHolder(h_type, h_codec, data, offset+pos, size-pos, holder.timecode);
						holder.holder.setKey(h_keyBool);
						holder.holder.setDuration(h_duration);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						holder.codecInfoVideo = new MediaCodecInfoVideo();
						int codecInfoVideoSize = dis.readInt();
						// The declared size is checked against the bytes left in the header, so a
						// bad length throws EOFException instead of allocating a huge array.
						if(codecInfoVideoSize > dis.available())
							throw new EOFException();
						if(codecInfoVideoSize > 0)
						{
							byte serialCodecInfoVideo[] = new byte[codecInfoVideoSize];
							dis.read(serialCodecInfoVideo);
							holder.codecInfoVideo.deserialize(serialCodecInfoVideo, 0, serialCodecInfoVideo.length);
						}
						
						break;
					case REPEATER_SETCODECINFOAUDIO:
						holder.codecInfoAudio = new MediaCodecInfoAudio();
						int codecInfoAudioSize = dis.readInt();
						if(codecInfoAudioSize > dis.available())
							throw new EOFException();
						if(codecInfoAudioSize > 0)
						{
							byte serialCodecInfoAudio[] = new byte[codecInfoAudioSize];
							dis.read(serialCodecInfoAudio);
							holder.codecInfoAudio.deserialize(serialCodecInfoAudio, 0, serialCodecInfoAudio.length);
						}
						
						break;
					case REPEATER_MSG:
						holder.repeaterMessage = dis.readUTF();
						break;
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 485 / 79), e);
			holder = null;
		}
		
		return holder;
	}
	
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);		
		return repeaterHolder;
	}
	
	/**
	 * Every listed type sets serializedHolder.type to 9, so only an unlisted repeaterType is
	 * passed through unchanged.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized serializedHolder = new SanJoseRepeaterHolderSerialized();
		
		serializedHolder.timecode = timecode;
		serializedHolder.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// This placeholder reserves the two-byte length; it is overwritten once the full
			// header size is known.
			dos.writeShort(0);
			// The version is always 2, so deserialize also reads originRepeaterContext from these
			// headers.
			dos.writeByte(2); // version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			
			switch(repeaterType)
			{
				case REPEATER_START:
					serializedHolder.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl == null ? "" : encUrl); // utf can't have null
					if(encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length); // size
						dos.write(encRepeaterBytes); // key
					}
					else
						dos.writeShort(0);
					dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
					break;
				case REPEATER_RESET:
				case REPEATER_END:
					serializedHolder.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					serializedHolder.type = 9;
					// TS and metadata payloads are not copied into the header; data, doffset and
					// dlen point into the holder's block. The receiver expects the payload
					// immediately after the header.
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);
					serializedHolder.data = holder.getBlock();
					serializedHolder.doffset = holder.getOffset();
					serializedHolder.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					serializedHolder.type = 9;
					if(codecInfoVideo != null)
					{
						int codecInfoVideoSize = codecInfoVideo.getSerializeSize();
						dos.writeInt(codecInfoVideoSize);
						byte[] codecInfoVideoSerialized = new byte[codecInfoVideoSize];
						codecInfoVideo.serialize(codecInfoVideoSerialized, 0);
						dos.write(codecInfoVideoSerialized);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					serializedHolder.type = 9;
					if(codecInfoAudio != null)
					{
						int codecInfoAudioSize = codecInfoAudio.getSerializeSize();
						dos.writeInt(codecInfoAudioSize);
						byte[] codecInfoAudioSerialized = new byte[codecInfoAudioSize];
						codecInfoAudio.serialize(codecInfoAudioSerialized, 0);
						dos.write(codecInfoAudioSerialized);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					serializedHolder.type = 9;
					// writeUTF throws on a null message. The catch below then logs the error and
					// returns the object without a header.
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			
			byte[] headerBytes = baos.toByteArray();
			int headerBytesSize = headerBytes.length;
			// Example: an END or RESET header is 2+1+1+8+8+4 = 24 bytes, so 22 is stored, which is
			// exactly what deserialize reads as headerSize.
			BufferUtils.intToByteArray(headerBytesSize - 2, headerBytes, 0, 2); // replace padding short with size
			
			serializedHolder.header = headerBytes;
			serializedHolder.hoffset = 0;
			serializedHolder.hlen = headerBytesSize;
		}
		catch (Exception e)
		{
			// On failure, type and timecode are already set, but header stays unset and hlen stays
			// at its default.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf(45 * 3, "") , e);
		}

		return serializedHolder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
}
