// Stand-in for the media server's class: holds none of the server's hidden names.
package com.lanteza.wms.module;

public class ModuleConnect
{
	// the length of the secure handshake
	public static byte[] lc = new byte[32];

	// hands back only the index
	public static String getN(int index)
	{
		return String.valueOf(index);
	}
}
