// Stand-in for the media server's interface of an RTMPE stream cipher.
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int length);

	// encrypts in place
	public void encrypt(byte[] data, int offset, int length);
}
