/*
 * Checks getAuthHeader for the basic type, for a map without a type, and for the OAuth 1 type. The
 * OAuth 1 signature is recomputed independently from the header's own parameters and the request
 * URL.
 */
package com.zenriza.connector.httprest.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AuthenticationFactoryTest {

	/**
	 * URLEncoder does form encoding, so its output is adjusted to percent-encoding: "+" becomes
	 * "%20", "*" becomes "%2A" and "%7E" goes back to "~". For example, "c s" gives "c%20s" and
	 * "t~k*" gives "t~k%2A".
	 */
	static String percent(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	@Test
	void basicAndMissingType() throws Exception {
		Map<String, Object> map = new HashMap<>(Map.of("type", "basic", "userName", "a", "password", "b"));
		assertEquals("Basic YTpi", AuthenticationFactory.getAuthHeader(map, "GET", new URL("http://api.test/")));
		map.remove("type");
		// Without a type entry the factory gives no header at all.
		assertNull(AuthenticationFactory.getAuthHeader(map, "GET", new URL("http://api.test/")));
	}

	@Test
	void oauthSignatureVerifiesPerRfc5849() throws Exception {
		Map<String, Object> map = Map.of("type", "oauth", "consumerKey", "ck", "consumerSecret", "c s",
				"token", "t~k*", "tokenSecret", "ts", "signatureMethod", "HMAC-SHA1");
		String header = AuthenticationFactory.getAuthHeader(map, "GET",
				new URL("http://api.test/photos?size=original&file=vacation.jpg&flag&"));
		assertTrue(header.startsWith("OAuth "), header);

		Map<String, String> sent = new TreeMap<>();
		// Each key="value" pair of the header is percent-decoded, so every oauth_ value the
		// factory chose can be reused below.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find())
			sent.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		assertEquals("ck", sent.get("oauth_consumer_key"));
		assertEquals("t~k*", sent.get("oauth_token"));
		assertEquals("1.0", sent.get("oauth_version"));

		Map<String, String> signed = new TreeMap<>(sent);
		String signature = signed.remove("oauth_signature");
		// The query "size=original&file=vacation.jpg&flag&" is expected to sign flag with an empty
		// value and to drop the empty piece after the last "&".
		signed.put("size", "original");
		signed.put("file", "vacation.jpg");
		signed.put("flag", "");
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet())
			params.append(params.length() > 0 ? "&" : "").append(percent(e.getKey())).append('=').append(percent(e.getValue()));
		// The base string uses the URL without its query, and the TreeMap supplies the sorted
		// parameter order.
		String base = "GET&" + percent("http://api.test/photos") + "&" + percent(params.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key joins the encoded consumer secret and token secret with "&", giving "c%20s&ts".
		mac.init(new SecretKeySpec((percent("c s") + "&" + percent("ts")).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), signature);
	}

}
