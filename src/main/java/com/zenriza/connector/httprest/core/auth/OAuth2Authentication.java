/*
 * Keeps one OAuth2Metadata per instance, filled once by the constructor from the engine's
 * settings, and asks OAuth2.getAccessToken for a token on every header request. Because the token,
 * its refreshTime and any refresh token are written back into that metadata, repeated calls on one
 * instance reuse or renew the stored token.
 */
package com.zenriza.connector.httprest.core.auth;

import java.util.Map;

/**
 * Builds an OAuth 2 Bearer Authorization header, getting the access token from the authorization
 * server when none is given or it has expired.
 */
public class OAuth2Authentication extends AuthenticationInfo {

	private OAuth2Metadata md = new OAuth2Metadata();

	public OAuth2Authentication(String accessToken, String refreshToken, String tokenEndpoint, String clientId,
			String clientSecret, Integer expiresIn, Integer numberOfAttempts, Integer connectionTimeout,
			String flowType, String authorizationEndpoint, String userName, String password,
			String redirectionEndpoint, String scope, OAuth2.CredentialMode clientCredentialPolicy,
			String tokenEndpointHttpMethod, Map<String, String> authorizationParameters,
			boolean enableHostnameVerification, boolean enableCertificateVerification,
			Map<String, String> additionalHttpHeaders) {
		this.md.accessToken = accessToken;
		this.md.refreshToken = refreshToken;
		this.md.tokenEndpoint = tokenEndpoint;
		this.md.clientId = clientId;
		this.md.clientSecret = clientSecret;
		// A given lifetime, in seconds, counts from now.
		if (expiresIn != null) {
			this.md.expiresIn = expiresIn;
			// The long multiplier keeps the product out of int range: 3,000,000 seconds times 1000
			// is 3,000,000,000, which would overflow an int.
			this.md.refreshTime = System.currentTimeMillis() + expiresIn * 1000L;
		}
		// A null numberOfAttempts, connectionTimeout or tokenEndpointHttpMethod leaves the
		// metadata's own default in place. The other settings are copied even when null.
		if (numberOfAttempts != null)
			this.md.numberOfAttempts = numberOfAttempts;
		if (connectionTimeout != null)
			this.md.connectionTimeout = connectionTimeout;
		this.md.flowType = flowType;
		this.md.authEndpoint = authorizationEndpoint;
		this.md.login = userName;
		this.md.password = password;
		this.md.redirectEndpoint = redirectionEndpoint;
		this.md.scope = scope;
		this.md.clientCredentialPolicy = clientCredentialPolicy;
		if (tokenEndpointHttpMethod != null)
			this.md.tokenEndpointHttpMethod = tokenEndpointHttpMethod;
		// The authorization parameters become the extra parameters that send adds to every
		// authorization and token request.
		this.md.additionnalParameters = authorizationParameters;
		this.md.enableHostnameVerification = enableHostnameVerification;
		this.md.enableCertificateVerification = enableCertificateVerification;
		this.md.additionnalHttpHeaders = additionalHttpHeaders;
	}

	/**
	 * The server's challenge is ignored. The value is "Bearer " followed by the cached or newly
	 * fetched token, and any failure of the token request propagates.
	 */
	@Override
	public String getAuthenticationHeaderValue(String serverAuthenticationHeader) throws Exception {
		return "Bearer " + OAuth2.getAccessToken(md);
	}

}
