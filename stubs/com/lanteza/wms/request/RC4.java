// Stand-in for the media server's RC4 cipher: hands the work on to the JDK's ARCFOUR.
package com.lanteza.wms.request;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4 implements IRTMPEncrypt
{
	private Cipher cipher = null;

	public void setKey(byte[] key, int offset, int length)
	{
		try
		{
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, offset, length, "ARCFOUR"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void encrypt(byte[] data, int offset, int length)
	{
		System.arraycopy(cipher.update(data, offset, length), 0, data, offset, length);
	}
}
