/*
 * Helpers for the San Jose packetizer: reading a chunk index out of a chunk file name, loading a
 * per-stream key file into a SanJoseEncInfo, and encrypting a chunk's block list in place.
 * getEncInfo returns null unless it finds both a key ID and a 32-character hex key. encryptChunk
 * does nothing when given null, so streams without a usable key file pass through unencrypted. The
 * provider-registration flag is static and shared by every caller.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	// set once the security provider has been registered
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst"+QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	/**
	 * The templates are built by concatenating the placeholder constants, so changing a
	 * placeholder string also changes these patterns.
	 */
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b{bitrate}_w{session-id}"+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}"+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+PLAYSEEKPLACHOLDER+"{ngrp}.abst/";

	
	
	/**
	 * Returns the integer between the last underscore and the last dot, so "seg_12.ts" gives 12.
	 * It returns -1 if either mark is missing, if the dot comes before the underscore, or if the
	 * text between them is not an integer, as in "seg_x.ts".
	 */
	public static int chunkFilenameToIndex(String chunkFileName)
	{
		int chunkId = -1;
		
		int s = chunkFileName.lastIndexOf("_");
		if (s >= 0)
		{
			int e = chunkFileName.lastIndexOf(".");
			if (e >= 0 && s < e)
			{
				String chunkIdStr = chunkFileName.substring(s+1, e);
				try
				{
					chunkId = Integer.parseInt(chunkIdStr);
				}
				catch(Exception  e1)
				{
					// bad syntax
				}
			}
		}
		
		return chunkId;
	}	
	
	
	/**
	 * Encrypts the chunk's blocks as one continuous stream, using the key from encInfo and an IV
	 * derived from the chunk index, then swaps in the encrypted blocks. The output blocks need not
	 * line up with the input blocks. A null encInfo leaves the chunk untouched.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk,SanJoseEncInfo encInfo)
	{
		
		if (encInfo != null)
		{
			// register the bouncy castle provider once
			if(initProvider)
			{
				try{
					SystemUtils.addBouncyCastleSecurityProvider(); 
				}
				catch(Exception securityExcepiton)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf(207 / 64,"") + securityExcepiton.toString());
				}
				initProvider = false;
			}
			try
			{
				// initialize a secret key spec
				SecretKeySpec secret = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf(27 * 55, ""));
				
				// set up an initialization vector.  The first 8 bytes of zeros.  The last 8 bytes are considered the rest of the IV
				long chunkIndex = chunk.getChunkIndex();
				// Bytes that longToByteArray does not write stay zero, so a given chunk index
				// always yields the same IV.
				byte[] ivseed = new byte[16];
				BufferUtils.longToByteArray(chunkIndex,ivseed,8,8);
				IvParameterSpec iv = new IvParameterSpec(ivseed);
				
				// create a cipher object
				Cipher cipher = Cipher.getInstance(Base64.copyValueOf(850 / 139, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
				
				List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> encblocks = new ArrayList<LiveStreamingSanJoseBlock>();
				
				int blockCount = blocks.size();
				int totallen = 0;
				int elen = 0;
				// With an empty block list the loop never runs and doFinal is never called, so the
				// chunk ends up with an empty list.
				for(int i = 0; i < blockCount; i++)
				{
					LiveStreamingSanJoseBlock b = blocks.get(i);
					totallen += b.getLen();
					byte[] eb = null;
					
					// Only the final block goes through doFinal, which flushes buffered bytes.
					// Earlier blocks use update, which may return null while input is still
					// buffered, hence the null check below.
					if (i == blockCount-1)
						eb = cipher.doFinal(b.getBuffer(), b.getOffset(), b.getLen());
					else
					{
						eb = cipher.update(b.getBuffer(), b.getOffset(), b.getLen());
					}
					if (eb != null)
					{
						elen += eb.length;
						encblocks.add(new LiveStreamingSanJoseBlock(eb, 0, eb.length));
					}
				}
				
				chunk.setBlockList(encblocks);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("",53-41), e);
				// On any failure the chunk is left with no blocks, rather than with partly
				// encrypted or plain data.
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			}
		}
	}
	

	/**
	 * Reads the stream's key file from the application's stream key directory. A missing file, an
	 * absent key ID, or a key that is not 32 characters long each make the result null.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String keyID = null;
		String keyStr = null;
		byte[] keyBytes = null;
		
		String streamKeyDir = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyDir+"/"+streamName+Base64.copyValueOf(124 - 8, ""));
		if (keyFile.exists())
		{
			Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			// Several parameter names are tried in a fixed order, and the first non-null value
			// wins; the key string below follows the same pattern.
			keyID = params.get(JSON.indexOf(",(7",120-31));
			if (keyID == null)
			{
				keyID = params.get(Base64.copyValueOf(37 * 49, ""));
				if (keyID == null)
				{
					keyID = params.get(JSON.indexOf("",20-(-39)));
					if (keyID == null)
						keyID = params.get(Base64.copyValueOf(-56 - 28, ""));
				}
			}
			keyStr = params.get(Base64.copyValueOf(-16 - 3, "&+6"));
			
			if (keyStr == null)
				keyStr = params.get(JSON.indexOf("",105+45));

			if (keyStr != null)
			{
				// 32 hex characters decode to a 16-byte key. Any other length is logged with the
				// file and the length, and keyBytes stays null.
				if (keyStr.length() == 32)
					keyBytes = BufferUtils.decodeHexString(keyStr);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf(13 + 2, "") + keyFile + Base64.copyValueOf(776 / 137, "") + keyStr.length());
				}
			}
		}
		
		
		SanJoseEncInfo encInfo = null;
		if (keyID != null && keyBytes != null)
		{
			encInfo = new SanJoseEncInfo(keyStr, keyBytes, keyID);
		}
		
		return encInfo;
	}
}
