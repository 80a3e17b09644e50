/*
 * Tests an RTMPE handshake provider against the stubbed server classes. Constructing it must fail;
 * generateServerHandshake must install matching RC4 handlers on the Client, or none for a
 * degenerate client key. The handshake helper fills the serverHandshake, middleHandshake and
 * client fields, so it runs first in each test, and the tests then read those fields back. It also
 * checks the returned bytes against the XOR rule for the r1 and r2 values it puts into the static
 * sinfo map.
 */
package com.lanteza.wms.transport.security;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.objenesis.ObjenesisStd;

class RTMPTransportSecureHandshakeProviderTest
{
	private static final BigInteger P = RequestConnectHandshake.pHandshake;
	/**
	 * The middle handshake has one type byte ahead of its 1536 handshake bytes, so offsets into it
	 * are read from index 1 and written at 1 + at.
	 */
	private final byte[] serverHandshake = new byte[1536];
	private final byte[] middleHandshake = new byte[1537];
	private final Client client = new Client();

	@Test
	void refusesWithoutLicence()
	{
		assertThrows(LicensingException.class, RTMPTransportSecureHandshakeProvider::new);
	}

	// where a handshake holds its DH key: the four bytes from start, summed, mod 632, plus base
	private int offset(byte[] handshake, int from, int start, int base)
	{
		int sum = 0;
		for (int i = start; i < start + 4; i++)
			sum += handshake[from + i] & 0xFF;
		// Bytes are masked to 0..255, so four of them sum to 0..1020; bytes 1, 2, 3 and 4 with
		// base 772 give 10 % 632 + 772 = 782.
		return sum % 632 + base;
	}

	private static byte[] bytes128(BigInteger n)
	{
		// Left-pads to 128 bytes, keeps only the low 128, and drops the sign byte toByteArray may
		// add; x = 1000 gives 2^1000, whose 126 bytes land at r[2..127].
		byte[] b = n.toByteArray(), r = new byte[128];
		int len = Math.min(b.length, 128);
		System.arraycopy(b, b.length - len, r, 128 - len, len);
		return r;
	}

	private void handshake(BigInteger clientKey, int clientServerOffset) throws Exception
	{
		Random random = new Random(clientServerOffset);
		random.nextBytes(serverHandshake);
		random.nextBytes(middleHandshake);
		middleHandshake[0] = 6;
		int at = clientServerOffset == 0 ? offset(middleHandshake, 1, 768, 8) : offset(middleHandshake, 1, 1532, 772);
		// The key ends before the four bytes that chose its place, so offset() still finds the
		// same spot afterwards.
		System.arraycopy(bytes128(clientKey), 0, middleHandshake, 1 + at, 128);
		BigInteger r1 = new BigInteger("1122334455667788990a", 16), r2 = new BigInteger("-7f00aabbccddeeff0123456789", 16);
		MediaStreamBase.sinfo.put("r1", r1);
		MediaStreamBase.sinfo.put("r2", r2);
		// Objenesis skips the constructor, which refuses here, so only generateServerHandshake is
		// exercised.
		RTMPTransportSecureHandshakeProvider provider = new ObjenesisStd().newInstance(RTMPTransportSecureHandshakeProvider.class);
		assertEquals(6, provider.getServerHandshakeType(middleHandshake[0]));
		byte[] secure = provider.generateServerHandshake(serverHandshake, client, middleHandshake, 1, clientServerOffset);

		assertEquals(ModuleConnect.lc.length, secure.length);
		byte[] tb1 = r1.toByteArray(), tb2 = r2.toByteArray();
		int half = secure.length / 2;
		for (int i = 0; i < secure.length; i++)
		{
			// The first half copies serverHandshake from the unsigned middleHandshake[20], and the
			// second half copies middleHandshake from serverHandshake[18]; r1 has 10 bytes, so
			// byte 5 uses tb1[3].
			byte b = i < half ? serverHandshake[(middleHandshake[20] & 0xFF) + i] : middleHandshake[(serverHandshake[18] & 0xFF) + i - half];
			assertEquals((byte)(b ^ tb1[(i + 8) % tb1.length] ^ tb2[(i + 11) % tb2.length]), secure[i], "byte " + i);
		}
	}

	private static Cipher rc4(byte[] secret, byte[] key) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		// The RC4 key is the first 16 bytes of HMAC-SHA256 over the given public key, keyed with
		// the shared secret.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mac.doFinal(key), 0, 16, "ARCFOUR"));
		cipher.update(new byte[1536]); // both RTMPE keystreams skip the handshake bytes
		return cipher;
	}

	@ParameterizedTest
	@CsvSource({"0, 123456789123456789123456789", "1, 123456789123456789123456789", "0, 1000"})
	void keyExchangeGivesBothSidesTheSameKeys(int clientServerOffset, BigInteger x) throws Exception
	{
		BigInteger clientPublic = RequestConnectHandshake.gHandshake.modPow(x, P);
		handshake(clientPublic, clientServerOffset);

		// The server key is always read at the scheme-1 offset, whichever scheme placed the client
		// key.
		int at = offset(serverHandshake, 0, 1532, 772);
		byte[] serverKey = Arrays.copyOfRange(serverHandshake, at, at + 128);
		byte[] secret = bytes128(new BigInteger(1, serverKey).modPow(x, P));
		byte[] plain = "RTMPE message".getBytes("UTF-8");

		byte[] data = rc4(secret, serverKey).doFinal(plain);
		// RC4 encryption is its own inverse, so the In handler must turn the server-side
		// ciphertext back into plain.
		client.getRTMPEncryptHandlerIn().encrypt(data, 0, data.length);
		assertArrayEquals(plain, data);

		// Cloned because encrypt works in place and plain is still needed for the comparison.
		data = plain.clone();
		client.getRTMPEncryptHandlerOut().encrypt(data, 0, data.length);
		assertArrayEquals(plain, rc4(secret, bytes128(clientPublic)).doFinal(data));
	}

	@Test
	void rejectedClientKeyInstallsNoHandlers() throws Exception
	{
		// A client key of 1 gives a shared secret of 1 for any exponent, and then neither handler
		// may be set.
		handshake(BigInteger.ONE, 0);
		assertNull(client.getRTMPEncryptHandlerIn());
		assertNull(client.getRTMPEncryptHandlerOut());
	}
}
