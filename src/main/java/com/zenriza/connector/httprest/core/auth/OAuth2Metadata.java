/*
 * Holds the settings and token state for one OAuth 2 connection as public mutable fields, with
 * defaults set on the fields themselves. The connection settings live alongside the login, client
 * and token values, so callers read and write them directly. toString gives a log-friendly
 * summary. getProxy turns the proxy host and port into a java.net.Proxy. Logging goes through the
 * nested Logger interface and starts as a no-op implementation until setLogger swaps it.
 */
package com.zenriza.connector.httprest.core.auth;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

public class OAuth2Metadata {

	public static final String GRANT_TYPE_4_1 = "Authorization Code Grant";
	public static final String GRANT_TYPE_4_2 = "Implicit Grant";
	public static final String GRANT_TYPE_4_3 = "Resource Owner Password Credentials Grant";
	public static final String GRANT_TYPE_4_4 = "Client Credentials Grant";

	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_GET = "GET";

	public String state;
	public String login;
	public String password;

	public String securityToken;

	public String flowType;

	public String accessToken;

	public String refreshToken;
	public String clientSecret;
	public String clientId;
	/**
	 * Starts at -1, which no zero or positive lifetime can match, so a token response that never
	 * set it stays distinguishable.
	 */
	public long expiresIn = -1;
	public String tokenEndpoint;
	/**
	 * Defaults to the POST constant; the GET constant is the only other method defined here.
	 */
	public String tokenEndpointHttpMethod = HTTP_METHOD_POST;


	public Map<String, String> additionnalHttpHeaders;
    public Map<String, String> additionnalParameters;
    public OAuth2.CredentialMode clientCredentialPolicy;


	public long refreshTime = 0;
	public String scope;
	public String authEndpoint;
	public String redirectEndpoint;
	public String code;
	/**
	 * Defaults to a single attempt, while connectionTimeout below starts at -1.
	 */
	public int numberOfAttempts = 1;

	public int connectionTimeout = -1;
	public String proxyHost = null;
	/**
	 * Read by getProxy whenever proxyHost is set, so it must then hold a real port:
	 * InetSocketAddress rejects -1 with IllegalArgumentException.
	 */
	public int proxyPort = -1;

	public String proxyUser = null;
	public String proxyPassword = null;

	/**
	 * Boxed Booleans, so unlike the primitive fields these can also be set to null; both start as
	 * true.
	 */
	public Boolean enableHostnameVerification = true;
	public Boolean enableCertificateVerification = true;

	@Override
	public String toString() {
		// Lists only the token, client, endpoint and timing fields. Login, password, state and
		// proxy settings are left out, and the two tokens and the client secret are masked.
		return "OAuth2Metadata [accessToken=" + mask(accessToken) + ", refreshToken=" + mask(refreshToken)
				+ ", clientSecret=" + mask(clientSecret) + ", clientId=" + clientId + ", expiresIn=" + expiresIn
				+ ", tokenEndpoint=" + tokenEndpoint + ", refreshTime=" + refreshTime + ", scope=" + scope + ", authEndpoint=" + authEndpoint
				+ ", redirectEndpoint=" + redirectEndpoint + ", code=" + code + ", numberOfAttempts=" + numberOfAttempts
				+ ", connectionTimeout=" + connectionTimeout + "]";
	}

	/**
	 * Returns a fixed "****" whatever the secret's length, so a summary shows only whether a value
	 * is present; null stays null.
	 */
	private static String mask(String secret) {
		return secret == null ? null : "****";
	}



	/**
	 * Returns null when no host is set; proxyUser and proxyPassword are not used in building the
	 * proxy.
	 */
	public Proxy getProxy() {
		Proxy proxy = null;
		if (proxyHost != null) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		return proxy;
	}

	/**
	 * Every instance starts with the no-op logger until setLogger replaces it.
	 */
	Logger logger = new OAuthEmptyLogger();

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger log) {
		logger = log;
	}

	public interface Logger {
		public void debug(String string);

		public void warn(String string, Exception e);

		public void warn(String string);

	}

	/**
	 * A non-static inner class, so each instance belongs to an enclosing OAuth2Metadata; every
	 * method discards its arguments.
	 */
	public class OAuthEmptyLogger implements Logger {

		@Override
		public void debug(String string) {
		}

		@Override
		public void warn(String string, Exception e) {
		}

		@Override
		public void warn(String string) {
		}
	}

 }
