// Stand-in for the host's class TranscoderVODSession: the transcoded renditions of an on-demand file for one HTTP session.
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TranscoderVODSession
{
	private final Object lock = new Object();
	private final IHTTPStreamerSession httpSession;
	private final List<TranscoderVODDestination> destinations;
	private final LiveStreamTranscoder liveStreamTranscoder = new LiveStreamTranscoder();

	// the source file's codecs and bitrates (bit/s), as its index found them
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = -1;
	private int videoBitrate = -1;

	public TranscoderVODSession(IHTTPStreamerSession httpSession, List<TranscoderVODDestination> destinations)
	{
		this.httpSession = httpSession;
		this.destinations = new ArrayList<TranscoderVODDestination>(destinations);
	}

	public Object getLock()
	{
		return lock;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		return destinations;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
			if (codecInfoVideo != null)
				liveStreamTranscoder.setSourceStreamFrameRate(codecInfoVideo.getFrameRate());
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	// the HTTP session builds its index of the renditions: its indexTranscoderVOD(appContext, ngrp), found by name as the host finds plug-in methods
	public void index(IHTTPStreamerApplicationContext appContext, String ngrp) throws Exception
	{
		if (httpSession == null)
			return;
		Method method;
		try
		{
			method = httpSession.getClass().getMethod("indexTranscoderVOD", IHTTPStreamerApplicationContext.class, String.class);
		}
		catch (NoSuchMethodException e)
		{
			return;	// this kind of session keeps no rendition index
		}
		try
		{
			method.invoke(httpSession, appContext, ngrp);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			throw (cause instanceof Exception) ? (Exception)cause : e;
		}
	}
}
