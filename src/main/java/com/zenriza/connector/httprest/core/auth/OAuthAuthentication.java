/*
 * Produces an OAuth 1 Authorization header for one fixed URL and HTTP method. The constructor
 * copies the consumer and token credentials into an OAuthMetadata. Each header request then
 * re-reads the URL's query parameters and hands them, with the URL and method, to
 * OAuth.generateHeader.
 */
package com.zenriza.connector.httprest.core.auth;

import com.zenriza.engine.core.ILogger;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OAuthAuthentication extends AuthenticationInfo {
	/**
	 * Anonymous subclass whose getLogger always returns null.
	 */
	private OAuthMetadata md = new OAuthMetadata() {
		@Override
		public ILogger getLogger() {
			return null;
		}
	};
	private String httpMethod;
	private URL url;

	public OAuthAuthentication(URL url, String httpMethod, String consumerKey, String consumerSecret, String signatureMethod, String token, String tokenSecret) {
		this.md.consumerKey = consumerKey;
		this.md.consumerSecret = consumerSecret;
		this.md.signatureMethod = signatureMethod;
		this.md.token = token;
		this.md.tokenSecret = tokenSecret;
		
		this.url = url;
		this.httpMethod = httpMethod;
	}

	@Override
	public String getAuthenticationHeaderValue(String serverAuthenticationHeader) throws Exception {
		
		try {
			
			Map<String, String> parameters = parseParameters(this.url);
			return OAuth.generateHeader(this.url.toString(), this.httpMethod, md, parameters);
		
		} catch (Exception ex) {
			// Any failure is wrapped, keeping the original as its cause.
			throw new Exception("Failed to generate OAuth 1 Authorization Header", ex);
		}
	}
	
	private Map<String, String> parseParameters(URL url) {
		
		String query = url.getQuery();
		if ((query == null) || (query.isEmpty())) {
			// The returned empty map is immutable.
			return Collections.EMPTY_MAP;
		}
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			// Values are kept as written, without URL-decoding; "a=" stores null, and for a
			// repeated key the last pair wins.
			String[] keyValue = pair.split("=");
			if (keyValue.length == 1) {
				result.put(keyValue[0], null);
			} else {
				result.put(keyValue[0], keyValue[1]);
			}
		}
		return result;
	}
	
}
