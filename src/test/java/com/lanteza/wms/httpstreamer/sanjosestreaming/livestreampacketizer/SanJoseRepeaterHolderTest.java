package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class SanJoseRepeaterHolderTest
{
	// one message as the repeater player sends it: header part, then data part
	static byte[] message(SanJoseRepeaterHolder holder)
	{
		SanJoseRepeaterHolderSerialized serialized = holder.serialize();
		byte[] message = new byte[serialized.getHlen() + serialized.getDlen()];
		System.arraycopy(serialized.getHeader(), serialized.getHoffset(), message, 0, serialized.getHlen());
		if (serialized.getDlen() > 0)
			System.arraycopy(serialized.getData(), serialized.getDoffset(), message, serialized.getHlen(), serialized.getDlen());
		assertEquals(9, serialized.getType());
		return message;
	}

	static SanJoseRepeaterHolder roundTrip(SanJoseRepeaterHolder holder)
	{
		byte[] message = message(holder);
		SanJoseRepeaterHolder read = SanJoseRepeaterHolder.deserialize(message, 0, message.length);
		assertEquals(holder.getRepeaterType(), read.getRepeaterType());
		assertEquals(holder.getSequence(), read.getSequence());
		assertEquals(holder.getChunkId(), read.getChunkId());
		assertEquals(holder.getTimecode(), read.getTimecode());
		return read;
	}

	@Test
	public void eachItemTypeSurvivesSerialization()
	{
		SanJoseRepeaterHolder start = roundTrip(new SanJoseRepeaterHolder(1, 7, 3, 7, 10, "key.url", 70000, new byte[] {1, 2, 3}, "origin/ctx"));
		assertArrayEquals(new Object[] {3, 7, 10, "key.url", "origin/ctx"}, new Object[] {start.getStreamMode(), start.getVideoCodec(), start.getAudioCodec(), start.getEncUrl(), start.getOriginRepeaterContext()});
		assertArrayEquals(new byte[] {1, 2, 3}, start.getEncRepeaterBytes());

		roundTrip(new SanJoseRepeaterHolder(2, 7, 80000));
		roundTrip(new SanJoseRepeaterHolder(3));

		SanJoseTSHolder ts = new SanJoseTSHolder(8, 10, new byte[] {9, (byte)0xAF, 1, 33, 9}, 1, 3, 70023);
		ts.setDuration(23);
		ts.setKey(true);
		for (int type : new int[] {SanJoseRepeaterHolder.REPEATER_TS, SanJoseRepeaterHolder.REPEATER_METADATA})
		{
			SanJoseRepeaterHolder item = new SanJoseRepeaterHolder(4, 7, ts);
			item.setRepeaterType(type);
			SanJoseTSHolder read = roundTrip(item).getHolder();
			assertArrayEquals(new Object[] {8, 10, 23, true, 3}, new Object[] {read.getType(), read.getCodec(), read.getDuration(), read.isKey(), read.getLen()});
			assertEquals(0xAF, read.getBlock()[read.getOffset()] & 0xFF);
		}

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setVideoWidth(640);
		video.setCodecConfig(new byte[] {1, 77});
		SanJoseRepeaterHolder codecItem = new SanJoseRepeaterHolder(5);
		codecItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		codecItem.setCodecInfoVideo(video);
		assertEquals(video, roundTrip(codecItem).getCodecInfoVideo());

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioSampleFrequency(44100);
		audio.setCodecConfig(new byte[] {0x12, 0x10});
		codecItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		codecItem.setCodecInfoAudio(audio);
		MediaCodecInfoAudio readAudio = roundTrip(codecItem).getCodecInfoAudio();
		assertArrayEquals(new Object[] {44100, 0x12, 0x10}, new Object[] {readAudio.getAudioSampleFrequency(), (int)readAudio.getCodecConfig()[0], (int)readAudio.getCodecConfig()[1]});

		assertEquals("hello edge", roundTrip(SanJoseRepeaterHolder.createRepeaterMessage("hello edge")).getRepeaterMessage());

		// a message cut short of its header's size
		byte[] message = message(new SanJoseRepeaterHolder(2, 7, 80000));
		assertNull(SanJoseRepeaterHolder.deserialize(message, 0, message.length - 1));
	}
}
