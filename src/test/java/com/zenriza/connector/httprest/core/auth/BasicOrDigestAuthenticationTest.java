/*
 * Checks that BasicOrDigestAuthentication answers with Basic when there is no challenge or a Basic
 * one, and with Digest for a Digest challenge. The expected MD5 response is rebuilt from the user,
 * realm, password, method, request URI, nonce, nc and cnonce.
 */
package com.zenriza.connector.httprest.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class BasicOrDigestAuthenticationTest {

	static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		// %032x restores the leading zeros that BigInteger drops, so a digest whose first byte is
		// 0x0f still gives 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Test
	void answersBasicOrDigestChallenge() throws Exception {
		BasicOrDigestAuthentication auth = new BasicOrDigestAuthentication("a", "b", "GET",
				new URL("http://api.test/dir/index.html?x=1"));
		assertEquals("Basic YTpi", auth.getAuthenticationHeaderValue(null));
		assertEquals("Basic YTpi", auth.getAuthenticationHeaderValue("Basic realm=\"api\""));

		// HA1 hashes user:realm:password, here "a:r:b", and HA2 hashes method:uri, where the uri
		// keeps its query string.
		String ha1 = md5("a:r:b");
		String ha2 = md5("GET:/dir/index.html?x=1");
		HeaderParser answer = new HeaderParser(
				auth.getAuthenticationHeaderValue("Digest realm=\"r\", nonce=\"n1\", qop=\"auth\", opaque=\"o\""));
		assertEquals("Digest", answer.getScheme());
		assertEquals("a", answer.getParameter("username"));
		assertEquals("/dir/index.html?x=1", answer.getParameter("uri"));
		assertEquals("o", answer.getParameter("opaque"));
		// nc is the eight-digit hex count of answers to this nonce, 00000001 on the first.
		assertEquals("00000001", answer.getParameter("nc"));
		// With qop=auth the response is the MD5 of HA1:nonce:nc:cnonce:qop:HA2, using the cnonce
		// the answer itself carries.
		assertEquals(md5(ha1 + ":n1:00000001:" + answer.getParameter("cnonce") + ":auth:" + ha2),
				answer.getParameter("response"));

		// the same instance answering the same nonce again counts up, with the same cnonce
		HeaderParser again = new HeaderParser(
				auth.getAuthenticationHeaderValue("Digest realm=\"r\", nonce=\"n1\", qop=\"auth\", opaque=\"o\""));
		assertEquals("00000002", again.getParameter("nc"));
		assertEquals(md5(ha1 + ":n1:00000002:" + answer.getParameter("cnonce") + ":auth:" + ha2),
				again.getParameter("response"));

		// no qop, even after qop=auth, or a qop other than auth gets the RFC 2069 response,
		// without nc or qop
		answer = new HeaderParser(auth.getAuthenticationHeaderValue("Digest realm=\"r\", nonce=\"n3\""));
		assertEquals(md5(ha1 + ":n3:" + ha2), answer.getParameter("response"));
		assertNull(answer.getParameter("nc"));
		answer = new HeaderParser(auth.getAuthenticationHeaderValue("Digest realm=\"r\", nonce=\"n2\", qop=\"auth-int\""));
		assertEquals(md5(ha1 + ":n2:" + ha2), answer.getParameter("response"));
		assertNull(answer.getParameter("nc"));
		assertNull(answer.getParameter("qop"));
	}

}
