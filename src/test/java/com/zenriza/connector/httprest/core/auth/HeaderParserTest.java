/*
 * Checks HeaderParser on challenge strings: the first token is the scheme, quoted values lose
 * their quotes and unquoted ones run to the comma. It also checks that "=" padding stays inside a
 * value and that an empty quoted value gives an empty string.
 */
package com.zenriza.connector.httprest.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

class HeaderParserTest {

	@Test
	void parsesSchemeQuotedAndPaddedValues() {
		HeaderParser parser = new HeaderParser("Digest realm=\"api\", nonce=\"bm9uY2U==\", stale=false, opaque=YQ==, empty=\"\"");
		assertEquals("Digest", parser.getScheme());
		assertEquals("api", parser.getParameter("realm"));
		assertEquals("bm9uY2U==", parser.getParameter("nonce"));
		assertEquals("false", parser.getParameter("stale"));
		assertEquals("YQ==", parser.getParameter("opaque"));
		assertEquals("", parser.getParameter("empty"));
	}

	@Test
	void setDataParsesTheNewHeaderAlone() {
		HeaderParser parser = new HeaderParser("Digest realm=\"a\", nonce=\"1\", opaque=\"x\"");
		// setData drops everything parsed before, and a string that starts with a name=value pair
		// has no scheme.
		parser.setData("Digest realm=\"b\", nonce=\"2\"");
		assertEquals("b", parser.getParameter("realm"));
		assertNull(parser.getParameter("opaque"));
		assertEquals(Set.of("realm", "nonce"), Set.copyOf(parser.getParameters()));
		parser.setData("realm=\"c\"");
		assertNull(parser.getScheme());
		assertEquals("c", parser.getParameter("realm"));
	}

}
