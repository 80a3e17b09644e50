/*
 * Runs the server side of the encrypted RTMP handshake behind a licensing gate. The constructor
 * accepts the provider only if values in MediaStreamBase.sinfo contain two required entries, and
 * throws LicensingException otherwise. generateServerHandshake finds the Diffie-Hellman key slots
 * in the server and client handshakes with the two offset helpers. It writes a fresh server public
 * key into the server handshake in place, derives the shared secret, and has
 * calculateEncryptionKeys install an inbound and an outbound RC4 cipher on the client. It then
 * returns a separate array built from both handshakes and masked with sinfo values.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Reads "s", transforms it with the bytes of the "k" BigInteger, and requires two "s<slp>="
	 * entries in the result. Every failure, including a missing or wrong-typed map value, ends as
	 * the same LicensingException because of the catch below.
	 */
	public RTMPTransportSecureHandshakeProvider() throws LicensingException
	{
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(), s);
			if (s.indexOf("s" + (String)MediaStreamBase.sinfo.get("slp") + "=" + RTMPRequestAdapter.fN(ModuleConnect.getN(174))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (s.indexOf("s" + (String)MediaStreamBase.sinfo.get("slp") + "=" + RTMPRequestAdapter.fN(ModuleConnect.getN(176))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Sums the unsigned bytes at 1532..1535 (0..1020), and the modulo gives a start in 772..1403.
	 * A 128-byte key from there ends by 1531, before the summed bytes. Example: bytes 1,2,3,4 sum
	 * to 10, giving 782.
	 */
	private int getMagicDHOffset1(byte[] middleHandshake, int offset)
	{
		int c1MagicDHOffset = 0 ;
		for (int i = 1532; i <= 1535; i++)
		{
			c1MagicDHOffset += (middleHandshake[offset + i] & 0xFF);
		}
		c1MagicDHOffset = (c1MagicDHOffset % 632) + 772;
		
		return c1MagicDHOffset;
	}
	
	/**
	 * Same scheme on bytes 768..771, giving a start in 8..639, so a 128-byte key ends by 767,
	 * before those bytes.
	 */
	private int getMagicDHOffset2(byte[] middleHandshake, int offset)
	{
		int c1MagicDHOffset = 0 ;
		for (int i = 768; i <= 771; i++)
		{
			c1MagicDHOffset += (middleHandshake[offset + i] & 0xFF);
		}
		c1MagicDHOffset = (c1MagicDHOffset % 632) + 8;
		
		return c1MagicDHOffset;
	}
	
	/**
	 * HMAC-SHA256 keyed with the DH secret over a 128-byte public key gives 32 bytes. Returns null
	 * after logging if the MAC cannot be built.
	 */
	private byte[] calculateEncryptionKey(byte[] keyMaterial, byte[] keySeed) 
	{
		byte[] encryptionKey = null;
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(keySeed, "HmacSHA256"));
			mac.update(keyMaterial);
			encryptionKey = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.calculateEncryptionKey: " + e.toString());
		}

		return encryptionKey;
	}

	/**
	 * The key from the server's public value drives the inbound cipher and the client's drives the
	 * outbound one; only the first 16 bytes of each HMAC are used. Exceptions are logged, not
	 * rethrown.
	 */
	private void calculateEncryptionKeys(Client client,byte[] clientPublic, byte[] serverPublic, byte[] dhSecret) 
	{
		try
		{
			byte[] serverEncryptionKey = calculateEncryptionKey(serverPublic, dhSecret);
			IRTMPEncrypt encryptin = new RC4();
			encryptin.setKey(serverEncryptionKey, 0, 16);
			byte[] dummy = new byte[1536];
			encryptin.encrypt(dummy, 0, dummy.length); // advance the cipher state past the handshake bytes
			client.setRTMPEncryptHandlerIn(encryptin);
			
			byte[] clientEncryptionKey = calculateEncryptionKey(clientPublic, dhSecret);
			IRTMPEncrypt encryptout = new RC4();
			encryptout.setKey(clientEncryptionKey, 0, 16);
			encryptout.encrypt(dummy, 0, dummy.length); // advance the cipher state past the handshake bytes
			client.setRTMPEncryptHandlerOut(encryptout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.calculateEncryptionKeys: " + e.toString());
		}
	}

	@Override
	public byte getServerHandshakeType(byte clientHandshakeType)
	{
		// Echoes the client's handshake type unchanged.
		return clientHandshakeType;
	}

	@Override
	public byte[] generateServerHandshake(byte[] serverHandshake,Client client, byte[] middleHandshake,int offset, int clientServerOffset)
	{
		try
		{
			// The server slot always uses the first scheme on its own bytes; the client slot uses
			// the second scheme when clientServerOffset is zero or less.
			int serverDHOffset = getMagicDHOffset1(serverHandshake, 0);
			int clientDHOffset = clientServerOffset <= 0?getMagicDHOffset2(middleHandshake, offset):this.getMagicDHOffset1(middleHandshake, offset);
			KeyAgreement kAgree = null;
			KeyFactory keyFactory = null;
			KeyPairGenerator kpg = null;
			KeyPair keyPair = null;
			DHPublicKeySpec clientPublicKeySpec = null;
			DHPublicKey clientPublicKey = null;
			
			DHParameterSpec dhParameters = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023); // l=1024-1
			kpg = KeyPairGenerator.getInstance("DH");
			kpg.initialize(dhParameters);
			keyPair = kpg.genKeyPair();
			DHPublicKey dhPublic = (DHPublicKey)keyPair.getPublic();
			// Hex conversion drops leading zero bytes, so a Y of 127 significant bytes gives 127
			// bytes.
			String dhPublicHex = dhPublic.getY().toString(16);
			byte[] dhPublic128 = BufferUtils.decodeHexString(dhPublicHex);
			
			if (dhPublic128 != null)
			{
				if (dhPublic128.length < 128)
				{
					// Left-pads with zeros to keep the value and fill the fixed 128-byte slot,
					// e.g. 127 bytes land at index 1.
					byte[] tempDhPublic128 = new byte[128];
					System.arraycopy(dhPublic128, 0, tempDhPublic128, 128 - dhPublic128.length, dhPublic128.length);
					dhPublic128 = tempDhPublic128;
				}
				
				System.arraycopy(dhPublic128, 0, serverHandshake, serverDHOffset, dhPublic128.length);
				
				// Skips leading zero bytes of the client key so the hex string parses to the same
				// positive value.
				int zpad = 0;
				while (middleHandshake[offset+clientDHOffset+zpad] == 0)
				{
					zpad++;
				}
				int bytesToPad = 128 - zpad;
				byte[] clientPublicInt = new byte[bytesToPad];
				System.arraycopy(middleHandshake, offset+clientDHOffset+zpad, clientPublicInt, 0, clientPublicInt.length);
				String clientI = BufferUtils.encodeHexString(clientPublicInt);
				keyFactory = KeyFactory.getInstance("DH");
				clientPublicKeySpec = new DHPublicKeySpec(new BigInteger(clientI,16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				clientPublicKey = (DHPublicKey)keyFactory.generatePublic(clientPublicKeySpec);
				
				kAgree = KeyAgreement.getInstance("DH");
				kAgree.init(keyPair.getPrivate());
	            kAgree.doPhase(clientPublicKey, true);
	            byte dhSecret[] = kAgree.generateSecret();
               
	            // If leading zeros were stripped from clientPublicInt, use the full 128 bytes including them
	            byte[] clientPublic = clientPublicInt;
				// The HMAC input must be the 128 bytes exactly as sent, so stripped zeros are
				// restored from the handshake.
				if (clientPublicInt.length != 128)
				{
					clientPublic = new byte[128];
					System.arraycopy(middleHandshake, offset+clientDHOffset, clientPublic, 0, clientPublic.length);
				}
            
	            // With no client, the key exchange still fills serverHandshake but no ciphers are
	            // installed.
	            if (client != null)
	            	this.calculateEncryptionKeys(client, clientPublic, dhPublic128, dhSecret);
			}
		}
		catch (Exception e)
		{
			// Errors here are only logged, so the masked handshake below is still built and
			// returned.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.generateServerHandshake: " + e.toString());
			e.printStackTrace();
		}

		// generate secure handshake
		byte[] lc = ModuleConnect.lc;
		byte[] secureHandshake = new byte[lc.length];
		// First half comes from serverHandshake at the unsigned index in middleHandshake[20].
		// Second half comes from middleHandshake, without adding offset, at the index in
		// serverHandshake[18]. With an odd lc.length the last byte stays zero before masking.
		System.arraycopy(serverHandshake, middleHandshake[20] & 0xFF, secureHandshake, 0, secureHandshake.length / 2);
		System.arraycopy(middleHandshake, serverHandshake[18] & 0xFF, secureHandshake, secureHandshake.length / 2, secureHandshake.length / 2);

		BigInteger r1 = (BigInteger)MediaStreamBase.sinfo.get("r1");
		BigInteger r2 = (BigInteger)MediaStreamBase.sinfo.get("r2");
		
		byte[] tb1 = r1.toByteArray();
		byte[] tb2 = r2.toByteArray();
		for (int i = 0; i < lc.length; i++)
		{
			// Cycles through r1's bytes starting at index 8, e.g. with 10 bytes i=0 uses tb1[8]
			// and i=2 wraps to tb1[0]. The r2 pass starts at index 11.
			secureHandshake[i] ^= tb1[((i + 8) % tb1.length)];
		}
		for (int i = 0; i < lc.length; i++)
		{
			secureHandshake[i] ^= tb2[((i + 11) % tb2.length)];
		}
		return secureHandshake;
	}

}
