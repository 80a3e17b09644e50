// Stand-in for the media server's interface of an RTMPE handshake provider.
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshakeType);

	public byte[] generateServerHandshake(byte[] serverHandshake, Client client, byte[] middleHandshake, int offset, int clientServerOffset);
}
