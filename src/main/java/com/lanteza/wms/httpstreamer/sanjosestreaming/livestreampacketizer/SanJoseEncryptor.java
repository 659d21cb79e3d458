/*
 * Encrypts chunk payloads with a cipher whose key comes from SanJoseEncInfo and whose IV carries
 * the chunk id. init must be called before encryptChunk for each chunk because it builds a new
 * cipher. encryptChunk feeds pieces with update and finishes with doFinal on the last piece. The
 * static initProvider flag makes only the first init register the Bouncy Castle provider, and
 * close drops the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * This flag is static, so all instances share it. It is cleared after the first attempt even
	 * when registration throws, so registration is not tried again.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int chunkId)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.indexOf("", 342 / 90) + e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.copyValueOf(83 - 77, ""));
		
		// IV carries the chunk id in its last 8 bytes
		byte[] ivBytes = new byte[16];
		// Example: chunkId 5 leaves the first eight bytes zero and puts 5 as a long into bytes 8
		// through 15.
		BufferUtils.longToByteArray(chunkId, ivBytes, 8, 8);
		IvParameterSpec ivParmSpec = new IvParameterSpec(ivBytes);
		
		try
		{
			// Failures here are logged, not thrown, so the caller notices them only when
			// encryptChunk fails or returns null.
			cipher = Cipher.getInstance(Base64.copyValueOf(-22 - -15, ""), "");
		    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParmSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf(27 * 7, "") , e);
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte[] buffer, int bufferOffset, int bufferLength, boolean lastChunk)
	{
		byte[] outBytes = null;
		
		try
		{
			// The method returns null when the cipher call throws. Cipher.update can also return
			// null when the input does not complete a block, so callers must handle a null result.
			if (lastChunk)
				outBytes = cipher.doFinal(buffer, bufferOffset, bufferLength);
			else
				outBytes = cipher.update(buffer, bufferOffset, bufferLength);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 116 + 67), e);
		}
		
		return outBytes;
	}
}
