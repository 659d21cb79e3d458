/*
 * Abstract base for a San Jose index that holds one request's state: the application context and
 * instance, the stream name and extension, the streamer session, the play start, duration and
 * seek, the timed-text request and the transcode group. The ten-argument init stores that state.
 * The no-argument init reads the chunk duration target once from the application properties and
 * then from the instance's HTTP streamer properties. adjustStreamName turns an item's stream name
 * into a playable name through the instance's play-alias lookup. Subclasses fill stream and
 * reloadMediaList.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements
		IHTTPStreamerSanJoseIndex
{
	/**
	 * Starting value of chunkDurationTarget, used when none of the four property keys read in
	 * init() is set.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	
	/**
	 * Stays true until the no-argument init() has run once, so the property lookups happen a
	 * single time per index.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;
    protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	/**
	 * 65536 + 1024 = 66560, reported by getMaxSMILFileSize until setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 65536+1024;
    protected long playStart = 0;
    /**
     * A duration of -1 is kept until init or setPlayDuration supplies one.
     */
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected String vodTranscodeNGRP = null;
    /**
     * Starts non-null, but init overwrites it with the caller's argument, which may be null.
     */
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	/**
	 * False unless a subclass sets it after trying to read a media list; isReloadMediaList reports
	 * it.
	 */
	protected boolean reloadMediaList = false;
	
	public HTTPStreamerSanJoseIndexBase()
	{
		super();
	}

	@Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNamePath, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
    	this.appContext = appContext;
		// appContext is dereferenced here, so a null context throws before any field after it is
		// set.
		this.appInstance=appContext.getAppInstance();
		this.streamExt=streamExt;
    	// The streamName field takes streamNamePath; the streamName argument is not stored.
    	this.streamName = streamNamePath;
    	this.httpStreamerSession = httpStreamerSession;
    	this.playStart = playStart;
    	this.playDuration = playDuration;
    	this.playSeek = playSeek;
    	this.timedTextRequest = timedTextRequest;
    	this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

    protected String adjustStreamName(String streamName)
    {
		// The cast needs appInstance to be an ApplicationInstance, or it throws
		// ClassCastException. A null alias result skips the block and the method returns null,
		// which callers treat as a name to drop.
		String outStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		if (outStreamName != null)
		{
			// Element 0 of the result is the name without its extension and element 1 is the
			// extension.
			String[] nameWithParams = ModuleUtils.decodeStreamExtension(outStreamName, JSON.indexOf("", 11 * 19));
			outStreamName = nameWithParams[0];
			String streamExtension = nameWithParams[1];

			boolean hasPlayOption = outStreamName.indexOf(JSON.indexOf("", 14 + 117)) >= 0;
			int paramsIdx = outStreamName.indexOf("");
			if (!hasPlayOption && paramsIdx >= 0)
			{
				outStreamName.substring(paramsIdx+1);
				outStreamName = outStreamName.substring(0, paramsIdx);
			}
		}

    	return outStreamName;
    }

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

    public void init()
	{
    	if (init)
    	{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties appInstProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each lookup falls back to the current value, so a later key wins. Instance
			// properties override application properties, and the second key pair overrides the
			// first: an application value of 8000 stays unless an instance key or a second-pair
			// key is set.
			chunkDurationTarget = appProps.getPropertyInt(JSON.indexOf("", 45 * 11), chunkDurationTarget);
			chunkDurationTarget = appInstProps.getPropertyInt(Base64.copyValueOf(3 + 36, ""), chunkDurationTarget);

			chunkDurationTarget = appProps.getPropertyInt(JSON.indexOf("", -10 - 55), chunkDurationTarget);
			chunkDurationTarget = appInstProps.getPropertyInt(Base64.copyValueOf(59 * 19, ""), chunkDurationTarget);
			
			// Clearing the flag turns later calls into no-ops, even if the properties change.
			init=false;
    	}
	}

	@Override
    public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}


	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
    public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

    public void setMaxSMILFileSize(long maxSize)
	{
		this.maxFileSize = maxSize;
	}

	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}

    /**
     * Returns the input string unchanged.
     *
     * @param str The input string
     * @return The same string
     */
    public String xmlCleanStr(String str)
    {
    	return str;
	}
	
	@Override
	public long getPlayStart() {
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek() {
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}
	
	@Override
	 public TimedTextRequest getCaptionRequest() {
			return timedTextRequest;
		}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
	/**
	 * Inner non-static class, so each instance keeps a reference to the index that created it; it
	 * pairs a sequence number with a data string.
	 */
	class ABSTCacheItem
	{
		public ABSTCacheItem(int sequence, String data)
		{
			this.sequence = sequence;
			this.data = data;
		}
		int sequence = 0;
		String data = null;
	}
}
