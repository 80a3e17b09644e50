// Stand-in for the media server's hex helpers: hands on to java.util.HexFormat.
package com.lanteza.util;

import java.util.HexFormat;

public class BufferUtils
{
	public static String encodeHexString(byte[] data)
	{
		return HexFormat.of().formatHex(data);
	}

	// an odd-length string is read as if a 0 led it
	public static byte[] decodeHexString(String hex)
	{
		return HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : "0" + hex);
	}
}
