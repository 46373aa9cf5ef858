/*
 * Holds OAuth 1 consumer and token credentials plus the protocol version, defaulting to "1.0".
 * Subclasses must supply the logger. getParameters returns the four public oauth_ protocol values
 * in key order.
 */
package com.zenriza.connector.httprest.core.auth;

import com.zenriza.engine.core.ILogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public abstract class OAuthMetadata {
	
	public String consumerKey;
	public String consumerSecret;
	
	public String signatureMethod;
	
	public String token;
	public String tokenSecret;
	
	public String version = "1.0";
	
	public abstract ILogger getLogger();
	
	public Map<String, String> getParameters() {
		
		// A TreeMap keeps keys sorted alphabetically; neither secret is included here.
		Map<String, String> map = new TreeMap<String, String>();
		
		map.put("oauth_consumer_key", this.consumerKey);
		map.put("oauth_signature_method", this.signatureMethod);
		map.put("oauth_token", this.token);
		map.put("oauth_version", this.version);
		
		return map;
		
	}
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		System.out.println(URLEncoder.encode("YOUR_ACCESS_TOKEN", "UTF-8"));
	}
}
