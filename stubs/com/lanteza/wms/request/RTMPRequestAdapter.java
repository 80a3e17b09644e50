// Stand-in for the media server's class: there is no licence here, and nothing hidden is decoded.
package com.lanteza.wms.request;

import com.lanteza.wms.server.LicensingException;

public class RTMPRequestAdapter
{
	// opens the server's licence text: always refuses
	public static String fS(byte[] key, String s) throws LicensingException
	{
		throw new LicensingException("no licence in this stand-in");
	}

	// hands back as text what ModuleConnect.getN gave
	public static String fN(String n)
	{
		return n;
	}
}
