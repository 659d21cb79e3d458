/*
 * Receives a live stream cut into fragments, as a start, then packets and metadata, then an end
 * for each. LiveStreamPacketizerSanJose implements it, and its packet handler makes the calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	/**
	 * In the packetizer, a codec of -1 marks that track as absent from the fragment.
	 */
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder holder);

	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
