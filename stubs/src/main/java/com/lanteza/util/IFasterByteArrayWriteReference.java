// Stand-in for the host's class IFasterByteArrayWriteReference: an output stream that can keep a reference to written bytes.
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int len, boolean copy);
}
