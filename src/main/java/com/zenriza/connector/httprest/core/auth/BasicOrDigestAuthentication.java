/*
 * Answers an HTTP server challenge with an Authorization header. No challenge or a Basic one gets
 * a Basic header, and any other scheme gets a Digest header in the qop=auth or the plain form.
 * Each call parses the challenge, then computeHa1 and computeHa2 set algorithm, ha1, ha2 and
 * authQop, which the header assembly reads, so they must run first. The cnonce and its count
 * persist across calls on one instance.
 */
package com.zenriza.connector.httprest.core.auth;

import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.xml.bind.DatatypeConverter;

public class BasicOrDigestAuthentication extends AuthenticationInfo {

	private static final int cnoncelen = 40; // number of characters in cnonce

	/**
	 * Indexed by the hex string's length, so "1" gets zeroPad[1], giving "00000001".
	 */
	private static final String zeroPad[] = {
			// The moral equivalent of "%08X" for Strings
			"00000000", "0000000", "000000", "00000", "0000", "000", "00", "0" };

	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static Random random = new SecureRandom(); // used to generate cnonce's

	private String userName;
	private String pwd;
	private String httpMethod;
	private String urlPath;
	private String algorithm;
	private boolean authQop = false;
	private String cNonce;
	/**
	 * Counts answers sent with the current cNonce, where 0 means none has been made yet.
	 */
	private int nonceCount = 0;
	private String ha1, ha2;
	private HeaderParser headerParser;

	public BasicOrDigestAuthentication(String userName, String pwd,
			String httpMethod, URL url) {
		this.userName = userName;
		this.pwd = pwd;
		this.httpMethod = httpMethod;
		// getFile keeps the query, so the digest uri is the path plus any query string.
		urlPath = url.getFile();
	}

	public String getAuthenticationHeaderValue(String serverAuthenticationHeader)
			throws Exception {
		headerParser = new HeaderParser(serverAuthenticationHeader);
		if (serverAuthenticationHeader == null
				|| "Basic".equalsIgnoreCase(headerParser.getScheme())) {

			/*
			 * Basic authorization
			 */
			String encoded = DatatypeConverter.printBase64Binary((userName + ":" + pwd)
					.getBytes("UTF-8"));
			return new StringBuilder().append("Basic ").append(encoded)
					.toString();
		} else {

			/* Any other scheme is answered as Digest authorization */
			computeHa1();
			computeHa2(httpMethod, urlPath);
			String response = null;
			String ncstring = null;
			// computeHa1 may already have created the cnonce for md5-sess. The count is then 1, so
			// this call returns the same value.
			String cnonce = getCNonce();

			if (authQop) {
				/*
				 * RFC 2617: response=
				 * md5(md5(A1):nonce:nc:cnonce:qop:md5(A2))
				 */
				// Each answer sends the current count and raises it for the next one.
				ncstring = Integer.toHexString(nonceCount++).toLowerCase();
				// Trace with qop=auth: the first call creates a cnonce, sets the count to 1 and
				// sends nc=00000001. Calls two to four send 00000002 to 00000004. On the fifth
				// call the count is 5, so a new cnonce is made and nc restarts at 00000001.
				int len = ncstring.length();
				if (len < 8)
					ncstring = zeroPad[len] + ncstring;
				response = md5(ha1 + ":" + headerParser.getParameter("nonce")
						+ ":" + ncstring + ":" + cnonce + ":auth:" + ha2);
			} else {
				/* RFC 2069: response= md5(md5(A1):nonce:md5(A2)) */
				response = md5(ha1 + ":" + headerParser.getParameter("nonce")
						+ ":" + ha2);
			}

			/* write Authorization */
			String ncfield = "\"";
			if (authQop)
				ncfield = "\", nc=" + ncstring;

			// Each piece leaves its closing quote for the next piece to add. That is why the
			// optional fields start with a quote and the final quote is appended last. nc is the
			// one unquoted value.
			String value = headerParser.getScheme() + " " + "username=\""
					+ userName + "\", realm=\""
					+ headerParser.getParameter("realm") + "\", nonce=\""
					+ headerParser.getParameter("nonce") + ncfield
					+ ", uri=\"" + urlPath + "\", response=\"" + response
					+ "\", algorithm=\"" + algorithm;

			String opaque = headerParser.getParameter("opaque");

			if (opaque != null)
				value += "\", opaque=\"" + opaque;

			if (cNonce != null)
				value += "\", cnonce=\"" + cNonce;

			if (authQop)
				value += "\", qop=\"auth";

			value += "\"";

			return value;
		}

	}

	private void computeHa1() throws Exception {
		/*
		 * If algorithm is "MD5" or is unspecified => A1 =
		 * md5(username:realm:password) If algorithm is "md5-sess" => A1 =
		 * md5( md5(username:realm:password) :nonce:cnonce)
		 */
		algorithm = headerParser.getParameter("algorithm");

		if (algorithm == null || algorithm.isEmpty()
				|| algorithm.equalsIgnoreCase("md5")) {
			// A missing algorithm is normalised to "md5", and that is the value the header echoes.
			algorithm = "md5";
			ha1 = md5(userName + ":" + headerParser.getParameter("realm") + ":"
					+ pwd);
		} else if (algorithm.equalsIgnoreCase("md5-sess")) {
			ha1 = md5(md5(userName + ":" + headerParser.getParameter("realm")
					+ ":" + pwd)
					+ ":"
					+ headerParser.getParameter("nonce")
					+ ":"
					+ getCNonce());
		}
	}

	private void computeHa2(String httpMethod, String urlPath) throws Exception {
		/*
		 * If qop is "auth" or is unspecified => A2 = method:digestURI
		 */

		String qop = headerParser.getParameter("qop");

		// Only qop "auth" gets the RFC 2617 form. A missing qop, or one that names something else,
		// gets the RFC 2069 form.
		authQop = qop != null && qop.equalsIgnoreCase("auth");

		ha2 = md5(httpMethod + ":" + urlPath);
	}

	private String md5(String toEncode) throws Exception {
		byte[] bytesOfMessage = toEncode.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		int hashchar;

		StringBuffer res = new StringBuffer(thedigest.length * 2);
		for (int i = 0; i < thedigest.length; i++) {
			// The byte is sign-extended before the shift, so the mask keeps just the high four
			// bits. Each byte yields two lowercase hex digits, 32 digits in all.
			hashchar = ((thedigest[i] >>> 4) & 0x0f);
			res.append(hexDigits[hashchar]);
			hashchar = (thedigest[i] & 0xf);
			res.append(hexDigits[hashchar]);
		}
		return res.toString();
	}

	synchronized private String getCNonce() {
		// A fresh cnonce is made when none exists (count 0) or after four counted answers (count
		// 5).
		if (nonceCount < 1 || nonceCount >= 5)
			setNewCnonce();

		return cNonce;
	}

	synchronized private void setNewCnonce() {
		byte bb[] = new byte[cnoncelen / 2];
		char cc[] = new char[cnoncelen];
		random.nextBytes(bb);
		for (int i = 0; i < cnoncelen / 2; i++) {
			// Shifting the signed byte into 0..255 makes both halves 0..15, so each byte becomes
			// two letters from 'A' to 'P'. For example, -128 gives "AA" and 127 gives "PP".
			int x = bb[i] + 128;
			cc[i * 2] = (char) ('A' + x / 16);
			cc[i * 2 + 1] = (char) ('A' + x % 16);
		}
		cNonce = new String(cc, 0, cnoncelen);
		nonceCount = 1;
	}

}
