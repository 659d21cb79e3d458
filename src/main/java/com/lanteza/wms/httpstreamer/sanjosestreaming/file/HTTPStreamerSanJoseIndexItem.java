/*
 * Represents one stream file for this streaming format. It stores the file's media description
 * (sizes, bitrates, codec info, duration), an ordered list of child index items, and the reader
 * that parses the file. open() resolves the stream name, builds a reader through
 * MediaReaderFactory and keeps the reader only if it is an IMediaReaderSanJose. indexFile() then
 * has that reader fill in this item, and getChunk() has it fill the media for one child item. The
 * calls run in the order open, indexFile, getChunk and then close, and every access to the shared
 * reader field happens under mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
    protected String metaData = null;
    protected byte[] metaDataBytes = null;
    /**
     * Dimensions, duration and the audio and video bitrates use -1 to mean "not set"; indexFile
     * passes a bitrate on only when it is above zero.
     */
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
	protected long bitrate = 0;
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;

    protected long calculatedBitrate = 0;
    
    protected int avcLevel = 0;
    protected int avcProfile = 0;

	protected String streamName = null;
	protected String mimeType = JSON.indexOf("", -17 - 17);
	
	/**
	 * Child items in chunk order: the item at position n serves chunk n+1 in getChunk, and the
	 * first and last entries bound getTrimmedDuration.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();

    /**
     * Set only by open() and cleared by close(). It is read and written only while holding
     * mediaReaderLock, so one thread cannot clear it while another is using it.
     */
    protected IMediaReaderSanJose mediaReader = null;
    protected Object mediaReaderLock = new Object();

    protected HTTPStreamerSanJoseIndex index = null;
    
    protected boolean resolvePlayAlias = false;
    
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
    public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
    
    public HTTPStreamerSanJoseIndex getIndex()
    {
    	return index;
    }
    
    /**
     * Appends the item, allowing duplicates, and returns its zero-based position; for example, the
     * third item added returns 2.
     */
    public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
    {
        items.add(indexItem);
        return items.size()-1;
    }
    
    public int getIndexCount()
    {
        return items.size();
    }

    public IHTTPStreamerSanJoseIndexItem getIndexItem(int indexNumber)
    {
        // Returns null when indexNumber is at or past the end of the list.
        if (indexNumber < items.size())
        	return items.get(indexNumber);
        return null;
    }

    public String getMetaData()
    {
        return metaData;
    }

    public void setMetaData(String metaData)
    {
        this.metaData = metaData;
    }

    public int getWidth()
    {
        return this.width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With children present, the result is the span from the first child's start timecode to the
	 * last child's stop timecode; for example, 2000 to 62000 gives 60000. With no children it
	 * returns the stored duration, which is -1 if it was never set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size()>0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem stopItem = items.get(items.size()-1);
			return stopItem.getStopTimecode() - startItem.getStartTimecode();
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
    public void indexFile(IHTTPStreamerSession httpSession)
    {
    	// If open() did not produce a compatible reader, nothing is indexed here, but the codec
    	// info is still passed on below.
    	synchronized(mediaReaderLock)
    	{
	    	if (mediaReader != null)
	    		mediaReader.indexFile(this);
    	}

    	// httpSession must not be null. The transcoder session gets the audio or video codec info
    	// only if the matching bitrate is above zero.
    	TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
    	if (vodSession != null)
    	{
    		if(audioBitrate>0)
    			vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
    		if(videoBitrate>0)
    			vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
    	}
    }
    
    public void close()
    {
    	try
    	{
	    	// An exception from the reader's close is logged here and not passed to the caller.
	    	synchronized(mediaReaderLock)
	    	{
	    		if (mediaReader != null)
	    			mediaReader.close();
	    		mediaReader = null;
	    	}
    	}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.indexOf("", 49 * 45), e);
        }
    }
    
    public void open()
    {
		synchronized(mediaReaderLock)
		{
	    	// close() takes mediaReaderLock again while this thread already holds it; Java
	    	// monitors are reentrant, so this does not deadlock.
	    	if (mediaReader != null)
	    		close();
	    	mediaReader = null;
		}
		
		try
    	{
			IApplicationInstance appInstance = index.getAppInstance();
	    	
			// The default stream type, passed to decodeStreamExtension, which returns the name at
			// index 0 and the type at index 1.
			String streamNameType = Base64.copyValueOf(15 * 9, "");
	    	String streamName = this.streamName;
	    	String clientStreamName = "";
	    	
	    	// check play alias
        	if (resolvePlayAlias)
        		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
    		
	    	if (streamName != null)
	    	{
		        String[] streamNameAndType = ModuleUtils.decodeStreamExtension(streamName, streamNameType);
		        String streamNameFinal = streamNameAndType[0];
		        String streamNameTypeFinal = streamNameAndType[1];
	
		        // When the name contains this marker, it is used whole. Otherwise, if the
		        // separator is found, the text after it becomes clientStreamName and the text
		        // before it is the name that gets opened.
		        boolean addStreamName = streamNameFinal.indexOf(JSON.indexOf("", 24 + 60)) >= 0;
		        
			    int paramsIdx = streamNameFinal.indexOf("");
			    if (!addStreamName && paramsIdx >= 0)
			    {
		        	clientStreamName = streamNameFinal.substring(paramsIdx + 1);
		        	streamNameFinal = streamNameFinal.substring(0, paramsIdx);
			    }
			    
				// The reader is chosen by name: the decoded stream type plus a fixed suffix,
				// looked up among the virtual host's media readers.
				String readerName = streamNameTypeFinal+Base64.copyValueOf(15 - -54, "");

				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerName);
				 if (mediaReader != null)
				 {
					String srcPath = appInstance.getStreamStoragePath();
					// init must run before open so the reader knows the application, the stream
					// and the storage path it reads from.
					mediaReader.init(appInstance, index.getStream(), readerName, srcPath, streamNameFinal);
					
					mediaReader.open(srcPath, streamNameFinal);
				
					// The reader is opened outside the lock; only the assignment is guarded. A
					// reader of any other kind is closed at once and logged, which leaves the
					// field null.
					if (mediaReader instanceof IMediaReaderSanJose)
				    {
						synchronized(mediaReaderLock)
				    	{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
				    	}
				    }
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.indexOf("", 31 * 43)+index.getStreamExt()+""+this.streamName);
					}
				}
	    	}
    	}
        catch (Exception e)
        {
            // Any failure while opening is logged, and the item is left with no reader.
            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf(118 + 105, ""), e);
        }    	
    }
    
    /**
     * Chunk numbers start at 1, so chunk 1 maps to child item 0. The result is null when the
     * number is past the last item, when there is no reader, or when an exception occurs.
     */
    public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber, int chunkLength)
    {
    	LiveStreamPacketizerSanJoseChunk chunk = null;
    	
    	try
    	{
	        // Chunk number 0 gives item -1. The list lookup then throws, the exception is logged,
	        // and null is returned because no chunk was created yet.
	        int itemNumber = (int) (chunkNumber-1);
	        if (itemNumber < items.size())
	        {
	        	IHTTPStreamerSanJoseIndexItem indexItem = items.get(itemNumber);
	        	chunk = new LiveStreamPacketizerSanJoseChunk(itemNumber);
	        	
		    	synchronized(mediaReaderLock)
		    	{
			        if (mediaReader != null)
			        {
			        	mediaReader.fillChunk(this, indexItem, chunk, chunkLength);	        
			        }
			        else
			        	chunk = null;
		    	}
	
	        	// The MDAT header is added only after the reader has filled the chunk, and outside
	        	// the lock.
	        	if (chunk!=null)
	        		chunk.addMDATHeader();
	        }
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.indexOf("", 1004 / 207), e);
		}

    	return chunk;    	
    }
    
    public int getAvcLevel()
    {
        return avcLevel;
    }

    public void setAvcLevel(int avcLevel)
    {
        this.avcLevel = avcLevel;
    }

    public int getAvcProfile()
    {
        return avcProfile;
    }

    public void setAvcProfile(int avcProfile)
    {
        this.avcProfile = avcProfile;
    }

    public String getMimeType()
    {
    	return this.mimeType;
    }

    public void setMimeType(String mimeType)
    {
    	this.mimeType = mimeType;
    }

    public long getCalculatedBitrate()
    {
        return calculatedBitrate;
    }

    public void setCalculatedBitrate(long calculatedBitrate)
    {
        this.calculatedBitrate = calculatedBitrate;
    }

    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

    public long getPlayStart()
    {
		return playStart;
	}
    
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
    public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	/**
	 * Replaces the request object created at construction, so later callers of getCaptionRequest
	 * see the new one.
	 */
	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}
	
	/**
	 * @return the audioBitrate
	 */
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * @param audioBitrate the audioBitrate to set
	 */
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	/**
	 * @return the videoBitrate
	 */
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	/**
	 * @param videoBitrate the videoBitrate to set
	 */
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}
}
