// Stand-in for the media server's class: a connection with its RTMPE cipher handlers.
package com.lanteza.wms.client;

import com.lanteza.wms.request.IRTMPEncrypt;

public class Client
{
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
}
